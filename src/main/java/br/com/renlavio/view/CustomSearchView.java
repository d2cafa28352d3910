/*
 * Adjusts a MaterialSearchView, and every constructor ends with the same init step. That step
 * gives the library's search bar the theme's colorPrimary as its background and calls
 * setVoiceIcon(0). It also sets the search field to plain single-line text whose keyboard action
 * is Search.
 */
package br.com.renlavio.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import br.com.mauker.materialsearchview.MaterialSearchView;
import br.com.renlavio.R;

import futura.android.util.br.FuncoesUteis;

public class CustomSearchView extends MaterialSearchView {

    public CustomSearchView(Context context) {
        super(context);
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Runs after the superclass constructor, so the library's layout and its view ids already
     * exist when they are looked up.
     */
    private void init() {
        findViewById(br.com.mauker.materialsearchview.R.id.search_bar).setBackgroundColor(FuncoesUteis.getColor(getContext(), R.attr.colorPrimary));
        setVoiceIcon(0);
        ((EditText) findViewById(br.com.mauker.materialsearchview.R.id.et_search)).setInputType(InputType.TYPE_CLASS_TEXT);
        ((EditText) findViewById(br.com.mauker.materialsearchview.R.id.et_search)).setMaxLines(1);
        ((EditText) findViewById(br.com.mauker.materialsearchview.R.id.et_search)).setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    }
}
