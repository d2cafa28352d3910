/*
 * Login screen that checks an email and password, calls the customer login API and, on success,
 * saves both credentials encrypted through ECommerceLoginShared. It answers the calling activity
 * with setResult(RESULT_OK). The extra LOGIN_ECOMMERCE_ACTION holds the ordinal of a Route, and
 * custom links also add LOGIN_ECOMMERCE_ACTION_LINK. The AppToolbar passed in the launching
 * intent, together with its route group's main route, decides what checkOperation returns after a
 * login or a back press.
 */
package br.com.renlavio.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import br.com.renlavio.EcommerceApplication;
import br.com.renlavio.R;
import br.com.renlavio.core.ECommerceUtils;
import br.com.renlavio.core.api.ECommerceAPI;
import br.com.renlavio.core.api.ECommerceAPIMethods;
import br.com.renlavio.core.model.AppToolbar;
import br.com.renlavio.core.model.CustomLinks;
import br.com.renlavio.core.model.Route;
import br.com.renlavio.general.ECommerceLoginShared;

import futura.android.mensage.br.MensagemView;

public class ECommerceLoginView extends AppCompatActivity {

    public static final int ECOMMERCE_LOGIN_APP = 123;

    /**
     * The same extra key carries the incoming AppToolbar and the outgoing Route ordinal in the
     * result.
     */
    public static final String LOGIN_ECOMMERCE_ACTION = "action_login_ecommerce";
    public static final String LOGIN_ECOMMERCE_ACTION_LINK = "action_login_ecommerce_link";
    LinearLayoutCompat mLinksContainer;
    EditText mLogin, mSenha;
    TextView mEsqueci, mRegister;
    AppToolbar mAppToolbar;
    Route mRoute;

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

    public void closeActivity(Intent intent) {
        // A null intent still gives RESULT_OK, only without extras.
        setResult(RESULT_OK, intent);
        finish();
    }


    public View.OnClickListener getOnClickListener(CustomLinks pCustomLinks) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The route travels as an int ordinal, so its meaning depends on the order of the
                // Route constants; reordering that enum changes what the number means.
                intent.putExtra(LOGIN_ECOMMERCE_ACTION, Route.OPEN_LOGIN_LINK.ordinal());
                intent.putExtra(LOGIN_ECOMMERCE_ACTION_LINK, pCustomLinks.getLink());
                closeActivity(intent);
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ecommerce_login);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // The AppToolbar arrives as a Serializable and may be absent, which leaves mAppToolbar
        // null.
        mAppToolbar = (AppToolbar) getIntent().getSerializableExtra(LOGIN_ECOMMERCE_ACTION);
        mLinksContainer = (LinearLayoutCompat) findViewById(R.id.EcommerceLogin_LinksContainer);

        if (mAppToolbar != null) {
            // mRoute stays null unless both the toolbar and its route group exist; checkOperation
            // branches on this.
            if (mAppToolbar.getRouteGroup() != null)
                mRoute = mAppToolbar.getRouteGroup().getMainRoute();
        }

        mLogin = (EditText) findViewById(R.id.ECommerceLogin_edLogin);
        mSenha = (EditText) findViewById(R.id.ECommerceLogin_edSenha);
        mEsqueci = (TextView) findViewById(R.id.ECommerceLogin_txtEsqueciMinhaSenha);
        mRegister = (TextView) findViewById(R.id.ECommerceLogin_txtRegister);
        mEsqueci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(LOGIN_ECOMMERCE_ACTION, Route.ACCOUNT_FORGOTTEN.ordinal());
                closeActivity(intent);
            }
        });

        mRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra(LOGIN_ECOMMERCE_ACTION, Route.ACCOUNT_REGISTER.ordinal());
                closeActivity(intent);
            }
        });

        // Needs mLinksContainer, which is assigned above, so this call must stay after that
        // lookup.
        buildContainerLinks();

        findViewById(R.id.ECommerceLogin_btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order: empty email, then email format on the trimmed
                // text, then empty password. The first failure shows a message and stops.
                // Emptiness is tested before trimming, so an email of only spaces fails the format
                // check instead.
                if (mLogin.getText().toString().isEmpty()) {
                    MensagemView.show(ECommerceLoginView.this, "Preencha o Email!", MensagemView.MensageTipo.AVISO);
                    return;
                }

                if (!Patterns.EMAIL_ADDRESS.matcher(mLogin.getText().toString().trim()).matches()) {
                    Toast.makeText(ECommerceLoginView.this, "Email inválido!", Toast.LENGTH_LONG).show();
                    return;
                }

                if (mSenha.getText().toString().isEmpty()) {
                    MensagemView.show(ECommerceLoginView.this, "Preencha a senha!", MensagemView.MensageTipo.AVISO);
                    return;
                }


                // Both fields are trimmed before sending, so a password with leading or trailing
                // spaces is sent, and later saved, without them.
                ECommerceAPIMethods.CustomerLogginAPIMethod login = new ECommerceAPIMethods.CustomerLogginAPIMethod(new ECommerceAPIMethods.CustomerLogginAPIMethod.LoginInfo(mLogin.getText().toString().trim(), mSenha.getText().toString().trim()));
                ECommerceAPI.getInstance().executeMethod(login, new ECommerceAPI.APIMethodListener() {
                    @Override
                    public void onSucesso(ECommerceAPI.APIMethod apiMethod) {
                        String mensagem = "";
                        ECommerceAPIMethods.CustomerLogginAPIMethod.LoginReturns retorno = null;
                        // If reading the result throws, retorno stays null and the else branch
                        // shows an empty message.
                        try {
                            retorno = login.getRetorno();
                            mensagem = login.getMensagem();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (retorno == ECommerceAPIMethods.CustomerLogginAPIMethod.LoginReturns.LOGIN_EFETUADO) {
                            // Credentials are saved only for LOGIN_EFETUADO, and checkOperation
                            // then closes the screen with its result.
                            ECommerceLoginShared.setLogin(mLogin.getText().toString().trim());
                            ECommerceLoginShared.setSenha(mSenha.getText().toString().trim());
                            Toast.makeText(ECommerceLoginView.this, "Login Efetuado com sucesso", Toast.LENGTH_LONG).show();
                            checkOperation();
                        } else {
                            Toast.makeText(ECommerceLoginView.this, mensagem, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onErro(Exception erro) {
                        Toast.makeText(ECommerceLoginView.this, "Error:" + erro, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }

    public void buildContainerLinks() {

        // Adds one clickable TextView for each configured custom link; a click closes the screen
        // with OPEN_LOGIN_LINK and that link.
        for (CustomLinks customLinks : EcommerceApplication.getInstance().mCustomLinks) {

            TextView textView = new TextView(mLinksContainer.getContext());
            textView.setTextColor(ResourcesCompat.getColor(getResources(), R.color.ecommerce_color_links, null));
            textView.setTextSize(16);
            textView.setText(customLinks.getTitulo());
            textView.setOnClickListener(getOnClickListener(customLinks));
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // setPadding takes raw pixels, so this padding does not scale with screen density.
            textView.setPadding(8, 8, 8, 8);
            mLinksContainer.addView(textView);

        }

    }

    @Override
    public void onBackPressed() {
        // Does not call super; back closes through checkOperation, so the caller still gets a
        // RESULT_OK result.
        checkOperation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    // Closes the screen, telling the caller where to go next based on the route that opened it
    private void checkOperation() {
        Intent intent = new Intent();
        if (mRoute != null) {
            // A main route whose text contains "account/account" returns UNDEFINED; any other
            // route returns no extras.
            if (mRoute.toString().contains("account/account")) {
                intent.putExtra(LOGIN_ECOMMERCE_ACTION, Route.UNDEFINED.ordinal());
                closeActivity(intent);
            } else {
                closeActivity(null);
            }
        } else if (mAppToolbar == null) {
            closeActivity(null);
        } else {
            // Only CATEGORY asks the caller to go back to the category; every other toolbar value
            // returns no extras.
            switch (mAppToolbar) {
                case CATEGORY:
                    intent.putExtra(LOGIN_ECOMMERCE_ACTION, Route.BACK_CATEGORY.ordinal());
                    closeActivity(intent);
                    break;
                default:
                    closeActivity(null);
            }
        }
    }
}
