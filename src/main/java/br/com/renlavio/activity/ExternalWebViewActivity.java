/*
 * Shows an outside web page inside the app and tells the caller which app URL to open next. A
 * caller starts it with execute and a request code, then reads the returned URL from its result
 * Intent with getUrlFromResultIntent. Each exit path in this class sets an OK result first: a link
 * to the store's own host returns that link, while the close button, the back key and a successful
 * boleto download return the account route. Page loads drive the pull-to-refresh spinner and the
 * toolbar title. File downloads go to WebDownload, and this activity forwards its permission
 * results to it.
 */
package br.com.renlavio.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import br.com.renlavio.R;
import br.com.renlavio.core.ECommerceUtils;
import br.com.renlavio.core.WebDownload;
import br.com.renlavio.core.model.Route;

import java.util.Date;

public class ExternalWebViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys: one carries the page to open, the other the URL handed back in the
     * result.
     */
    private static final String URL_EXTRA_NAME = "url_extra_name";
    private static final String RESULT_URL_EXTRA_NAME = "result_url_extra_name";
    private Toolbar mToolbar;
    private WebDownload mWebDownload;

    // region Metodos chamados pelas outras classes

    public static void execute(Activity activity, int requestCode, String url) {
        Intent intent = new Intent(activity, ExternalWebViewActivity.class);
        intent.putExtra(URL_EXTRA_NAME, url);
        activity.startActivityForResult(intent, requestCode);
    }

    // endregion

    // region Sobreposições

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_external_web_view);

        // The views and the downloader are set up before the first load, because the page
        // callbacks use the swipe layout, the action bar and mWebDownload.
        setToolbar();
        setWebView();
        setSwipeToRefreshLayout();
        setWebDownload();

        loadUrl(getUrl());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ECommerceUtils.setAnimacaoAbrirActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ECommerceUtils.setAnimacaoFecharActivity(this);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so the account route is delivered when the activity
        // finishes.
        setActivityResult(getDefaultUrl());
        super.onBackPressed();
    }

    // endregion

    // region Métodos da View

    private void setSwipeToRefreshLayout() {
        SwipeRefreshLayout swipe = getSwipeRefreshLayout();
        swipe.setEnabled(true);
        // Pull distance, in pixels, needed to trigger a reload of the current page.
        swipe.setDistanceToTriggerSync(60);
        swipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getWebView().reload();
            }
        });
    }

    private void setWebView() {
        WebView webView = getWebView();

        // Habilita o JavaScript
        webView.getSettings().setJavaScriptEnabled(true);

        // Habilita o armazenamento de sessão pelo Javascript
        webView.getSettings().setDomStorageEnabled(true);

        // Habilita o cache
        webView.getSettings().setAppCacheEnabled(true);

        // Habilita o carregamento de imagens
        webView.getSettings().setLoadsImagesAutomatically(true);

        // The mixed content setting exists only from Lollipop (API 21), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // Habilita o carregamento de imagens
        webView.getSettings().setLoadsImagesAutomatically(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                getSwipeRefreshLayout().setRefreshing(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Redireciona urls conhecidas para o app
                if (ECommerceUtils.isInternalUrl(ECommerceUtils.stringToUrl(url))) {
                    setActivityResult(url);
                    finish();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);

                // The toolbar title follows the loaded page's title; setToolbar leaves it blank
                // until then.
                getSupportActionBar().setTitle(view.getTitle());

                getSwipeRefreshLayout().setRefreshing(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                getSwipeRefreshLayout().setRefreshing(false);
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                WebDownload.StartDownloadListener startDownloadListener = null;

                // A PDF like this has no file name, and getFileNameFromContentDisposition would
                // throw on the empty header. So an attachment header is built with a name made of
                // boleto_, a yyyyMMddHHmmss timestamp and .pdf.
                if (contentDisposition.isEmpty() //Sem nome do arquivo
                        && mimetype.equals("application/pdf") //É um PDF
                        && url.contains("yapay.com.br")) { //É do Yapay

                    //Define o nome do arquivo como boleto_ seguido da data e hora atuais, em .pdf
                    contentDisposition =
                            "attachment; filename=" +
                            "boleto_" + DateFormat.format("yyyyMMddHHmmss", new Date()) + ".pdf";

                    // Após o sucesso na abertura do arquivo, fecha o WebView para abrir o minha conta
                    startDownloadListener = new WebDownload.StartDownloadListener() {
                        @Override
                        public void onSuccess() {
                            setActivityResult(getDefaultUrl());
                            finish();
                        }
                    };
                }
                // Other downloads pass a null listener, so the page stays open after they are
                // queued; failures show as a toast through the Listener set in setWebDownload.
                mWebDownload.startDownload(url, contentDisposition, startDownloadListener);
            }
        });
    }

    private SwipeRefreshLayout getSwipeRefreshLayout() {
        return (SwipeRefreshLayout) findViewById(R.id.ActivityExtWebView_swipeRefresh);
    }

    private final WebView getWebView() {
        return (WebView) findViewById(R.id.ActivityExtWebView_webView);
    }

    private void setToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
        // The close icon acts like back: it returns the account route and finishes.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pView) {
                setActivityResult(getDefaultUrl());
                finish();
            }
        });
    }

    private String getUrl() {
        return getIntent().getStringExtra(ExternalWebViewActivity.URL_EXTRA_NAME);
    }

    private void loadUrl(String url) {
        getWebView().loadUrl(url);
    }

    /**
     * Only records the result, and a later call overwrites an earlier one; the activity must still
     * finish for the result to be delivered.
     */
    private void setActivityResult(String url) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(RESULT_URL_EXTRA_NAME, url);
        setResult(RESULT_OK, resultIntent);
    }

    // endregion

    // region Métodos Especiais e Utilitários

    private String getDefaultUrl() {
        return Route.ACCOUNT_ACCOUNT.buildUrl();
    }

    public static String getUrlFromResultIntent(Intent pData) {
        // Null data, as when the activity ends without setResult, gives an empty string.
        return pData == null ? "" : pData.getStringExtra(RESULT_URL_EXTRA_NAME);
    }

    private void setWebDownload() {
        mWebDownload = new WebDownload(this, new WebDownload.Listener() {
            @Override
            public void onErro(Exception pErro) {
                ECommerceUtils.showErroToast(ExternalWebViewActivity.this, pErro);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards permission results so the storage permission request made by WebDownload can go
        // on to the download or to the cancel error.
        mWebDownload.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // endregion
}
