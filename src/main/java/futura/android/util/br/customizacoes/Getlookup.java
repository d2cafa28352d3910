/*
 * Builds a lookup field in code: a vertical container holds a horizontal row with a gray underline
 * below it. The row holds a labelled numeric input, a text view that shrinks its text to fit, an
 * optional long-press icon and a lookup icon. Construction reads the Getlookup styleable
 * attributes, creates each child with its own size rules, and then applies hint, text size, result
 * text and input widths in that order. The input's width depends on whether it holds text, and it
 * changes only when setWidthAutoFitLayout runs.
 */
package futura.android.util.br.customizacoes;

import static futura.android.util.br.FuncoesUteis.convertDpToPixel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import me.grantland.widget.AutofitTextView;

/**
 * The widget itself is made clickable, while its container, row, result text and icons are each
 * set not clickable, so taps on them reach this view.
 */
public class Getlookup extends LinearLayout {
    /**
     * Thickness in dp of the underline mLineFocus; createLineFocus starts it at the not-focused
     * value, and GetlookupDate reuses the same constant.
     */
    public static final float LINE_FOCUS_HEIGHT_FOCUSED = 2.5f;
    public static final float LINE_FOCUS_HEIGHT_NOT_FOCUSED = 1.5f;
    /**
     * Default widths in dp of the input when it holds text and when it is empty; the
     * widthTextInputLayoutPreenchido and widthTextInputLayoutNaoPreenchido attributes override
     * them.
     */
    public static final int TEXT_INPUT_LAYOUT_WIDTH_NOT_BLANK = 100;
    public static final int TEXT_INPUT_LAYOUT_WIDTH_BLANK = 200;
    /**
     * Widths in dp read by setAttrsTextInputLayout and used by setWidthAutoFitLayout; they stay
     * zero until that read, so the width update must come after it.
     */
    private int mWidthTextInputLayoutPreenchido;
    private int mWidthTextInputLayoutNaoPreenchido;
    private String mTextViewText;
    private float mEditTextSizeText;
    private String mEditTextHint;
    private boolean mLongClickEnabled;
    private Context mContext;
    /**
     * Kept so that each child built after the constructor starts can seed its LayoutParams from
     * the same XML attributes.
     */
    private AttributeSet mAttrs;
    private LinearLayout mView, mSecondView, mLineFocus;
    private AppCompatImageView mButton;
    private TextInputLayout mTextInputLayout;
    private EditText mEditText;
    private AutofitTextView mAutoFitTextViewResult;

    /**
     * A widget made in code has no attributes, so every styleable value falls back to its default:
     * no long-press icon, widths of 100 and 200, an empty hint and result text, and a text size of
     * 15.
     */
    public Getlookup(Context context) {
        super(context);
        initView();
    }

    public Getlookup(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public Getlookup(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    public Getlookup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context, attrs);
    }

    private void initView() {
        initView(getContext(), null);
    }

    /**
     * The children's LayoutParams come from this widget's XML attribute set. A widget created in
     * code has none, so they start as match_parent by wrap_content, as the widget is usually declared.
     * GetlookupDate builds its children the same way.
     */
    static LayoutParams createLayoutParams(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return new LayoutParams(context, attrs);
    }

    /**
     * Order matters here. The long-click flag must be read before createSecondView decides whether
     * to add its icon. The children must exist before the setAttrs methods write into them.
     * setAttrsTextInputLayout must run before setWidthAutoFitLayout, or the widths would still be
     * zero.
     */
    private void initView(Context context, AttributeSet attrs) {
        mContext = context;
        mAttrs = attrs;
        setAttrsView(attrs);
        setPadding((int) FuncoesUteis.convertDpToPixel(2f, mContext), 0, 0, 0);
        createFirstView();
        // Arguments are evaluated left to right, so the input layout (with its edit text), the
        // result text and the lookup icon are created in that order before the row adds them.
        createSecondView(createTextInputLayout(), createAutoFitText(), createImageViewLookupButton());
        mView.addView(mSecondView);
        mView.addView(createLineFocus());
        addView(mView);

        setAttrsEditText(attrs);
        setAttrsTextView(attrs);
        setAttrsTextInputLayout(attrs);
        setClickable(true);
        setWidthAutoFitLayout();
        invalidate();
    }

    private void setAttrsView(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs,
                R.styleable.Getlookup);
        // Only the long-click flag is read here, default false, because the row's contents depend
        // on it.
        mLongClickEnabled = attr.getBoolean(R.styleable.Getlookup_longClickEnabled, false);
        attr.recycle();
    }

    private void setAttrsTextInputLayout(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs,
                R.styleable.Getlookup);
        mWidthTextInputLayoutPreenchido = attr.getInt(
                R.styleable.Getlookup_widthTextInputLayoutPreenchido, TEXT_INPUT_LAYOUT_WIDTH_NOT_BLANK);

        mWidthTextInputLayoutNaoPreenchido = attr.getInt(
                R.styleable.Getlookup_widthTextInputLayoutNaoPreenchido, TEXT_INPUT_LAYOUT_WIDTH_BLANK);

        // Applies the result text that setAttrsTextView already set a second time, with null read
        // as empty.
        if (mTextViewText == null) {
            mTextViewText = "";
        }
        mAutoFitTextViewResult.setText(mTextViewText);
        attr.recycle();
    }

    private LinearLayout createLineFocus() {
        int marginTop = (int) convertDpToPixel(0, mContext);
        int marginBottom = (int) convertDpToPixel(0, mContext);
        // Left and right margins of 2 dp inset the underline by the same amount as the edit text's
        // side margins.
        int marginRight = (int) convertDpToPixel(2, mContext);
        int marginLeft = (int) convertDpToPixel(2, mContext);

        mLineFocus = new LinearLayout(mContext);
        // Every child's LayoutParams are built from this widget's own XML attribute set, when it has
        // one, so any layout_* values given to the widget also seed the child. The explicit width,
        // height and margins that follow replace the ones set here.
        mLineFocus.setLayoutParams(createLayoutParams(mContext, mAttrs));

        mLineFocus.getLayoutParams().height = (int) convertDpToPixel(LINE_FOCUS_HEIGHT_NOT_FOCUSED,
                mContext);
        mLineFocus.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        mLineFocus.setBackgroundColor(ContextCompat.getColor(
                mLineFocus.getContext(), android.R.color.darker_gray));
        mLineFocus.setOrientation(HORIZONTAL);
        ((LayoutParams) mLineFocus.getLayoutParams()).setMargins(marginLeft, marginTop,
                marginRight, marginBottom);

        return mLineFocus;
    }

    private AppCompatImageView createImageViewLookupButton() {
        mButton = new AppCompatImageView(mContext);
        mButton.setLayoutParams(createLayoutParams(mContext, mAttrs));

        // The icon has a fixed 35 dp width and the full row height; with no weight it keeps that
        // width, while the result text takes what is left.
        mButton.getLayoutParams().width = (int) convertDpToPixel(35, mButton.getContext());
        mButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        ((LayoutParams) mButton.getLayoutParams()).setMargins(0, 0, 0, 0);
        mButton.setClickable(false);
        // A top padding of 20 dp pushes the icon toward the bottom of the row; the bottom padding
        // of 4 is in raw pixels.
        mButton.setPadding(0, (int) convertDpToPixel(20f, mButton.getContext()), 0, 4);

        mButton.setImageResource(R.drawable.ic_getlookup);

        return mButton;
    }

    private AutofitTextView createAutoFitText() {
        mAutoFitTextViewResult = new AutofitTextView(mContext);
        mAutoFitTextViewResult.setGravity(Gravity.BOTTOM);
        mAutoFitTextViewResult.setLayoutParams(createLayoutParams(mContext, mAttrs));

        // Width 0 with weight 0.9 makes the result text take the space that the fixed-width input
        // and icons leave in the row; its height is fixed at 40 dp, with text at the bottom.
        mAutoFitTextViewResult.getLayoutParams().width = 0;
        mAutoFitTextViewResult.getLayoutParams().height =
                (int) convertDpToPixel(40f, mAutoFitTextViewResult.getContext());

        ((LayoutParams) mAutoFitTextViewResult.getLayoutParams()).weight = 0.9f;

        ((LayoutParams) mAutoFitTextViewResult.getLayoutParams()).setMargins(0, 0, 0,
                (int) convertDpToPixel(3f, mAutoFitTextViewResult.getContext()));
        mAutoFitTextViewResult.setClickable(false);
        // The autofit view starts at size 25 and shrinks the text as far as size 8 to fit it
        // within two lines.
        mAutoFitTextViewResult.setMaxLines(2);
        mAutoFitTextViewResult.setMinTextSize(8);
        mAutoFitTextViewResult.setTextSize(25f);

        return mAutoFitTextViewResult;
    }

    private TextInputLayout createTextInputLayout() {

        int paddingLeft = (int) convertDpToPixel(2, mContext);
        int paddingTop = (int) convertDpToPixel(1, mContext);
        // A right padding of 16 dp separates the input from the result text beside it.
        int paddingRight = (int) convertDpToPixel(16, mContext);
        int paddingBottom = (int) convertDpToPixel(0, mContext);

        mTextInputLayout = new TextInputLayout(mContext);
        // No box of the MaterialComponents theme: the label sits above the value and mLineFocus is the only line.
        mTextInputLayout.setBoxBackgroundMode(TextInputLayout.BOX_BACKGROUND_NONE);

        mTextInputLayout.setLayoutParams(createLayoutParams(mContext, mAttrs));
        mTextInputLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

        // Starting width only; initView then calls setWidthAutoFitLayout, which sets it again from
        // the attribute widths.
        mTextInputLayout.getLayoutParams().width = (int) FuncoesUteis
                .convertDpToPixel(TEXT_INPUT_LAYOUT_WIDTH_NOT_BLANK, mTextInputLayout.getContext());
        mTextInputLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

        mTextInputLayout.addView(createEditText());

        return mTextInputLayout;
    }

    private EditText createEditText() {
        int marginTop = (int) convertDpToPixel(1, mContext);
        int marginBottom = (int) convertDpToPixel(1, mContext);
        int marginRight = (int) convertDpToPixel(2, mContext);
        int marginLeft = (int) convertDpToPixel(2, mContext);

        mEditText = new AppCompatEditText(mContext);
        mEditText.setLayoutParams(createLayoutParams(mTextInputLayout.getContext(), mAttrs));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // A transparent background removes the edit text's own underline, leaving mLineFocus
            // as the visible line.
            mEditText.setBackground(FuncoesUteis.getDrawable(
                    mEditText.getContext(), android.R.color.transparent));
        } else {
            mEditText.setBackgroundDrawable(FuncoesUteis.getDrawable(mEditText.getContext(),
                    android.R.color.transparent));
        }

        // The top padding of 2 is in raw pixels, not converted from dp.
        mEditText.setPadding(0, 2, 0, 0);

        ((LayoutParams) mEditText.getLayoutParams()).setMargins(marginLeft, marginTop,
                marginRight, marginBottom);
        mEditText.setEms(10);
        // The number input type accepts digits only and brings up a numeric keyboard.
        mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        return mEditText;
    }

    /**
     * Because the parameter is a boxed Boolean, this overload is chosen only for a Boolean
     * argument; a primitive boolean resolves to View.setEnabled(boolean).
     */
    public void setEnabled(Boolean enabled) {
        FuncoesUteis.SetEnableAllItens(this, enabled);
    }

    private void createSecondView(TextInputLayout inputLayout, AutofitTextView
            autoFitText, AppCompatImageView button) {
        mSecondView = new LinearLayout(mContext);
        mSecondView.setLayoutParams(createLayoutParams(mContext, mAttrs));
        mSecondView.setClickable(false);
        mSecondView.setOrientation(HORIZONTAL);
        mSecondView.addView(inputLayout);
        mSecondView.addView(autoFitText);

        // When enabled, the long-click icon goes between the result text and the lookup icon.
        if (mLongClickEnabled) {
            mSecondView.addView(createLongClickIcon());
        }

        mSecondView.addView(button);
    }

    private AppCompatImageView createLongClickIcon() {
        mButton = new AppCompatImageView(mContext);
        mButton.setLayoutParams(createLayoutParams(mContext, mAttrs));

        // The long-click icon is 20 dp wide with a right margin of 5 raw pixels before the lookup
        // icon, and 10 dp top padding.
        mButton.getLayoutParams().width = (int) convertDpToPixel(20, mButton.getContext());
        mButton.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        ((LayoutParams) mButton.getLayoutParams()).setMargins(0, 0, 5, 0);
        mButton.setClickable(false);
        mButton.setPadding(0, (int) convertDpToPixel(10f, mButton.getContext()), 0, 2);

        mButton.setImageResource(R.drawable.ic_long_click_get_lookup);
        return mButton;
    }

    private void createFirstView() {
        mView = new LinearLayout(mContext);
        mView.setWeightSum(1.0f);
        // A vertical container: the row is added first and the underline below it.
        mView.setOrientation(LinearLayout.VERTICAL);
        mView.setLayoutParams(createLayoutParams(mContext, mAttrs));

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

        // getString returns null when the attribute is absent; null is read as empty so that
        // setText always gets a string.
        mTextViewText = attr.getString(R.styleable.Getlookup_textViewText);
        if (mTextViewText == null) {
            mTextViewText = "";
        }
        mAutoFitTextViewResult.setText(mTextViewText);
        attr.recycle();
    }

    private void setAttrsEditText(AttributeSet attrs) {
        TypedArray attr = getContext().obtainStyledAttributes(attrs,
                R.styleable.Getlookup);

        mEditTextHint = attr.getString(R.styleable.Getlookup_editTextHint);
        // Text size defaults to 15 in the edit text's default unit. The hint goes on the
        // TextInputLayout, which shows it as the floating label.
        mEditTextSizeText = attr.getFloat(R.styleable.Getlookup_textSizeEditText, 15);
        if (mEditTextHint == null) {
            mEditTextHint = "";
        }
        mEditText.setTextSize(mEditTextSizeText);
        mTextInputLayout.setHint(mEditTextHint);
        attr.recycle();
    }

    public TextInputLayout getTextInputLayout() {
        return mTextInputLayout;
    }

    public AutofitTextView getAutoFitTextViewResult() {
        return mAutoFitTextViewResult;
    }

    public ImageView getButtom() {
        return mButton;
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Changing the text here does not resize the input; call setWidthAutoFitLayout afterwards to
     * switch between the filled and empty widths.
     */
    public void setEditTextText(String text) {
        mEditText.setText(text);
    }

    public String getEditTextText() {
        return mEditText.getText().toString();
    }

    public String getAutoFitTextViewText() {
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
     * Configura o tamanho do EditText dependendo se ele esta vazio ou não
     */
    public void setWidthAutoFitLayout() {
        // Any non-empty text, even a single space, counts as filled. With the default widths, text
        // "123" gives the input layout and the edit text 100 dp each, while empty text gives 200
        // dp; both pass through convertDpToPixel.
        if (!mEditText.getText().toString().equals("")) {
            mTextInputLayout.getLayoutParams().width =
                    (int) FuncoesUteis.convertDpToPixel(mWidthTextInputLayoutPreenchido,
                            mTextInputLayout.getContext());
            mEditText.getLayoutParams().width =
                    (int) FuncoesUteis.convertDpToPixel(mWidthTextInputLayoutPreenchido,
                            mEditText.getContext());
        } else {
            mTextInputLayout.getLayoutParams().width =
                    (int) FuncoesUteis.convertDpToPixel(mWidthTextInputLayoutNaoPreenchido,
                            mTextInputLayout.getContext());

            mEditText.getLayoutParams().width =
                    (int) FuncoesUteis.convertDpToPixel(mWidthTextInputLayoutNaoPreenchido,
                            mEditText.getContext());
        }

        invalidate();
    }
}
