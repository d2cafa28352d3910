/*
 * Builds a date field from the same kind of parts as Getlookup: a vertical container holding a row
 * and a gray underline. The row holds only a labelled input, stretched by weight, and a calendar
 * icon. It reuses Getlookup.createLayoutParams and the underline height, so both widgets seed
 * their children from the XML attributes in the same way. Construction creates the children first
 * and then applies the hint. Text reaches the input only from code, because the input refuses
 * focus and touches.
 */
package futura.android.util.br.customizacoes;

import static futura.android.util.br.FuncoesUteis.convertDpToPixel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import me.grantland.widget.AutofitTextView;

/**
 * Date variant of the lookup field. It has no result text view, the input stretches across the
 * row, and a fixed calendar icon sits at the end. The EditText takes neither focus nor touches, so
 * touches reach this clickable view.
 */
public class GetlookupDate extends LinearLayout {
    public static final int TEXT_INPUT_LAYOUT_WIDTH_NOT_BLANK = 120;
    public static final int TEXT_INPUT_LAYOUT_WIDTH_BLANK = 200;
    private String mTextViewText;
    private String mEditTextHint;
    private Context mContext;
    private AttributeSet mAttrs;
    private LinearLayout mView, mSecondView, mLineFocus;
    private ImageView mButton;
    private TextInputLayout mTextInputLayout;
    private EditText mEditText;
    private AutofitTextView mAutoFitTextViewResult;

    /**
     * Built in code, attrs is null, so every child gets match_parent by wrap_content params and
     * the hint is empty.
     */
    public GetlookupDate(Context context) {
        super(context);
        initView();
    }

    public GetlookupDate(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public GetlookupDate(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public GetlookupDate(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView() {
        initView(getContext(), null);
    }

    /**
     * The children must exist before setAttrsEditText writes the hint into mTextInputLayout.
     * setClickable(true) makes this view the target of the taps that the edit text lets through.
     */
    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        mAttrs = attrs;
        createFirstView();
        // Null is passed for the result view, so it is not shown. mAutoFitTextViewResult only holds
        // the text of setAutoFitTextViewText and getAutoFitTextViewText.
        mAutoFitTextViewResult = new AutofitTextView(mContext);
        // Arguments are evaluated left to right, so the input layout, and with it the edit text,
        // is built before the calendar icon.
        createSecondView(createTextInputLayout(), null, createImageViewLookupButton());
        mView.addView(mSecondView);
        mView.addView(createLineFocus());
        addView(mView);

        setAttrsEditText(attrs);
        setAttrsTextView(attrs);
        setClickable(true);
        setWidthAutoFitLayout();
        invalidate();
    }

    public void setEnabled(Boolean enabled) {
        FuncoesUteis.SetEnableAllItens(this, enabled);
    }

    private LinearLayout createLineFocus() {
        // The same underline as Getlookup: 1.5 dp tall, gray, and inset 2 dp on each side.
        int marginTop = (int) convertDpToPixel(0, mContext);
        int marginBottom = (int) convertDpToPixel(0, mContext);
        int marginRight = (int) convertDpToPixel(2, mContext);
        int marginLeft = (int) convertDpToPixel(2, mContext);

        mLineFocus = new LinearLayout(mContext);
        mLineFocus.setLayoutParams(Getlookup.createLayoutParams(mContext, mAttrs));

        mLineFocus.getLayoutParams().height = (int) convertDpToPixel(Getlookup.LINE_FOCUS_HEIGHT_NOT_FOCUSED,
                mContext);
        mLineFocus.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        mLineFocus.setBackgroundColor(ContextCompat.getColor(
                mLineFocus.getContext(), android.R.color.darker_gray));
        mLineFocus.setOrientation(HORIZONTAL);
        ((LayoutParams) mLineFocus.getLayoutParams()).setMargins(marginLeft, marginTop,
                marginRight, marginBottom);

        return mLineFocus;
    }

    private ImageView createImageViewLookupButton() {

        // The calendar icon is 32 dp wide and full row height, with 20 dp top padding, 4 dp bottom
        // padding and no margins; weight 0 keeps it from sharing the row's spare width.
        int paddingTop = (int) convertDpToPixel(20, mContext);
        int paddingBottom = (int) convertDpToPixel(4, mContext);
        int paddingRight = (int) convertDpToPixel(0, mContext);
        int paddingLeft = (int) convertDpToPixel(0, mContext);

        int marginTop = (int) convertDpToPixel(0, mContext);
        int marginBottom = (int) convertDpToPixel(0, mContext);
        int marginRight = (int) convertDpToPixel(0, mContext);
        int marginLeft = (int) convertDpToPixel(0, mContext);

        int width = (int) convertDpToPixel(32, mContext);

        mButton = new AppCompatImageView(mContext);
        mButton.setLayoutParams(Getlookup.createLayoutParams(mContext, mAttrs));

        mButton.getLayoutParams().width = width;
        mButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        ((LayoutParams) mButton.getLayoutParams()).weight = 0;

        mButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        ((LayoutParams) mButton.getLayoutParams()).setMargins(marginLeft, marginTop,
                marginRight, marginBottom);
        mButton.setClickable(false);

        mButton.setImageResource(R.drawable.ic_getlookup_calendario_view);

        return mButton;

    }

    private TextInputLayout createTextInputLayout() {

        int paddingTop = (int) convertDpToPixel(1, mContext);
        int paddingRight = (int) convertDpToPixel(2, mContext);
        int paddingLeft = (int) convertDpToPixel(2, mContext);
        int paddingBottom = (int) convertDpToPixel(0, mContext);

        int marginTop = (int) convertDpToPixel(0, mContext);
        // An 8 dp right margin keeps space between the input and the calendar icon.
        int marginRight = (int) convertDpToPixel(8, mContext);
        int marginLeft = (int) convertDpToPixel(0, mContext);
        int marginBottom = (int) convertDpToPixel(0, mContext);

        mTextInputLayout = new TextInputLayout(mContext);
        // No box of the MaterialComponents theme: the label sits above the value and mLineFocus is the only line.
        mTextInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);
        mTextInputLayout.setLayoutParams(Getlookup.createLayoutParams(mContext, mAttrs));
        mTextInputLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Width 0 with weight 1 gives the input all the row width left after the 32 dp icon and
        // the 8 dp margin; for example, a row of 300 dp leaves the input 260 dp.
        mTextInputLayout.getLayoutParams().width = 0;
        ((LayoutParams) mTextInputLayout.getLayoutParams()).weight = 1;
        mTextInputLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        ((LayoutParams) mTextInputLayout.getLayoutParams()).setMargins(marginLeft, marginTop,
                marginRight, marginBottom);

        mTextInputLayout.addView(createEditText());
        // Set not clickable along with the edit text, so the layout does not take the tap for
        // itself.
        mTextInputLayout.setClickable(false);
        return mTextInputLayout;
    }

    private EditText createEditText() {
        mEditText = new EditText(mContext);
        mEditText.setLayoutParams(Getlookup.createLayoutParams(mTextInputLayout.
                getContext(), mAttrs));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A transparent background hides the edit text's own underline, so mLineFocus is the
            // only line.
            mEditText.setBackground(FuncoesUteis.getDrawable(
                    mEditText.getContext(), android.R.color.transparent));
        } else {
            mEditText.setBackgroundDrawable(FuncoesUteis.getDrawable(mEditText.getContext(),
                    android.R.color.transparent));
        }

        // The top padding of 2 is in raw pixels.
        mEditText.setPadding(0, 2, 0, 0);

        mEditText.setEms(10);
        // No cursor, no focus, no movement method and neither clickable nor long-clickable, so the
        // keyboard never opens and taps fall through to GetlookupDate. The text changes only through
        // setEditTextText or getEditText().
        mEditText.setCursorVisible(false);
        mEditText.setMovementMethod(null);
        mEditText.setClickable(false);
        mEditText.setLongClickable(false);
        mEditText.setFocusable(false);
        mEditText.setFocusableInTouchMode(false);
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        return mEditText;
    }

    private void createSecondView(TextInputLayout inputLayout, AutofitTextView
            autoFitText, ImageView button) {
        // Null arguments are skipped, so the row keeps the order input, result text, icon for
        // whichever parts are given.
        mSecondView = new LinearLayout(mContext);
        mSecondView.setLayoutParams(Getlookup.createLayoutParams(mContext, mAttrs));
        // Full width so that the weighted input can stretch across the row; the height stays as
        // the attributes or wrap_content give it.
        mSecondView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        mSecondView.setClickable(false);
        mSecondView.setOrientation(HORIZONTAL);

        if (inputLayout != null) {
            mSecondView.addView(inputLayout);
        }
        if (autoFitText != null) {
            mSecondView.addView(autoFitText);
        }
        if (button != null) {
            mSecondView.addView(button);
        }
    }

    private void createFirstView() {
        mView = new LinearLayout(mContext);
        mView.setWeightSum(1.0f);
        // A vertical container, with the row above the underline and the theme's
        // selectableItemBackground as its background.
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setLayoutParams(Getlookup.createLayoutParams(mContext, mAttrs));

        mView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mView.setBackground(FuncoesUteis.getDrawableFromAttr(mView.getContext(),
                    R.attr.selectableItemBackground));
        } else {
            mView.setBackgroundDrawable(FuncoesUteis.getDrawableFromAttr(mView.getContext(),
                    R.attr.selectableItemBackground));
        }
        mView.setClickable(false);
    }

    private void setAttrsTextView(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs,
                R.styleable.Getlookup);

        // Stored with null read as empty; unlike in Getlookup, it is not written into
        // mAutoFitTextViewResult here.
        mTextViewText = attr.getString(R.styleable.Getlookup_textViewText);
        if (mTextViewText == null) {
            mTextViewText = "";
        }
        attr.recycle();
    }

    private void setAttrsEditText(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs,
                R.styleable.Getlookup);

        // Only the hint is read here, with null read as empty; no text size attribute is applied,
        // so the edit text keeps its default size.
        mEditTextHint = attr.getString(R.styleable.Getlookup_editTextHint);
        if (mEditTextHint == null) {
            mEditTextHint = "";
        }

        mTextInputLayout.setHint(mEditTextHint);
        attr.recycle();
    }

    public TextInputLayout getTextInputLayout() {
        return mTextInputLayout;
    }

    public AutofitTextView getAutoFitTextViewResult() {
        return mAutoFitTextViewResult;
    }

    public ImageView getButton() {
        return mButton;
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setEditTextText(String text) {
        // Together with getEditText, this is the only way to put a date into the input, since the
        // input takes no keyboard entry.
        mEditText.setText(text);
    }

    public String getEditTextText() {
        return mEditText.getText().toString();
    }

    public String getAutoFitTextViewText() {
        // Reads the result view that is kept out of the layout, so it returns only what
        // setAutoFitTextViewText stored, or an empty string.
        return mAutoFitTextViewResult.getText().toString();
    }

    public void setAutoFitTextViewText(String text) {
        mAutoFitTextViewResult.setText(text);
    }

    public LinearLayout getLineFocus() {
        return mLineFocus;
    }

    public LinearLayout getMainView() {
        return mView;
    }

    /**
     * The body is empty: the input's width comes from its weight, so there are no filled and empty
     * widths to switch between, though initView still calls this method.
     */
    public void setWidthAutoFitLayout() {

    }
}
