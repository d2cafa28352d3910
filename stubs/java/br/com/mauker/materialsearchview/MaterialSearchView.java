/*
 * Stand-in for br.com.mauker.materialsearchview.MaterialSearchView (an outside search bar view that no
 * registry here serves). Only the members CustomSearchView and MainActivity call: a bar (search_bar)
 * over the toolbar with a back button, the text field (et_search) and an optional voice icon; the
 * search key submits the typed term to the OnQueryTextListener.
 */
package br.com.mauker.materialsearchview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class MaterialSearchView extends FrameLayout {

    /**
     * Only onQueryTextSubmit is declared in this stub, whereas the library's OnQueryTextListener
     * also declares onQueryTextChange, so an implementation written against the real interface
     * must provide both.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);
    }

    private final EditText mSearch;
    private final ImageView mVoice;
    private OnQueryTextListener mListener;
    private boolean mOpen;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MaterialSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LinearLayout bar = new LinearLayout(context);
        bar.setId(R.id.search_bar);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageButton back = new ImageButton(context);
        back.setImageResource(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        back.setBackground(null);
        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSearch();
            }
        });
        bar.addView(back, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        mSearch = new EditText(context);
        mSearch.setId(R.id.et_search);
        mSearch.setBackground(null);
        mSearch.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL)
                    return submit();
                return false;
            }
        });
        bar.addView(mSearch, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

        mVoice = new ImageView(context);
        mVoice.setVisibility(GONE);
        bar.addView(mVoice, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        setVisibility(GONE);
    }

    public void setVoiceIcon(int resId) {
        mVoice.setImageResource(resId);
        mVoice.setVisibility(resId == 0 ? GONE : VISIBLE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mListener = listener;
    }

    public boolean isOpen() {
        return mOpen;
    }

    public void openSearch() {
        mOpen = true;
        setVisibility(VISIBLE);
        mSearch.requestFocus();
        getInputMethodManager().showSoftInput(mSearch, 0);
    }

    public void closeSearch() {
        mOpen = false;
        mSearch.setText("");
        setVisibility(GONE);
        getInputMethodManager().hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
    }

    private boolean submit() {
        String query = mSearch.getText().toString().trim();
        if (query.isEmpty() || mListener == null)
            return false;
        return mListener.onQueryTextSubmit(query);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
