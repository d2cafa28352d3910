/*
 * Checks and requests Android runtime permissions and reports the outcome of each request through
 * an OnPermissaoFinish callback. SolicitarPermissao records the permissions already granted, asks
 * the system for the whole set when any is missing, and queues the request. The hosting activity
 * must forward its permission result to SetResult, which sorts each returned permission into
 * granted or denied for every queued request naming it. It then fires and removes each request
 * whose permissions are all sorted. Below API 23 every check and request succeeds at once.
 */
package futura.android.sys.permissao;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class SysPermissaoControle {

    public interface OnPermissaoFinish {
        void OnSucesso();
        void OnErro();
    }
    /**
     * Request code passed to requestPermissions; SetResult ignores results that carry any other
     * code.
     */
    private final int cSysPermissaoControle = 3564598;
    /**
     * Requests sent to the system and still waiting for their result, in the order they were made.
     */
    private ArrayList<Permissoes> ListaPermicoes = new ArrayList<>();

    @TargetApi(Build.VERSION_CODES.M)
    public boolean VerificaPermissao(Activity context, String permissao) {
        Log.i("VerificaPermissao", "checkForPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(context.checkSelfPermission(permissao) != PackageManager.PERMISSION_GRANTED) {
                Log.i("VerificaPermissao", "Sem Permissao");
                return false;
            } else {
                Log.i("VerificaPermissao", "Já Ok");
                return true;
            }
        } else {
            Log.i("VerificaPermissao", "Não é necesario");
            return true;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void SolicitarPermissao(Activity context, String permissao, OnPermissaoFinish onFinish) {
        ArrayList<String> permissoes = new ArrayList<>(Arrays.asList(permissao));
        SolicitarPermissao(context, permissoes, onFinish);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void SolicitarPermissao(Activity context, ArrayList<String> permissoes, OnPermissaoFinish onFinish) {
        SysPermissaoControle.Permissoes permissoesInterno = new Permissoes();
        permissoesInterno.Permissao = permissoes;
        permissoesInterno.OnFinish = onFinish;

        Log.i("SolicitarPermissao", "checkForPermissions");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permissao: permissoes) {
                if (context.checkSelfPermission(permissao) == PackageManager.PERMISSION_GRANTED) {
                    permissoesInterno.PermissaoConcedida.add(permissao);
                }
            }
            if (permissoes.size() != permissoesInterno.PermissaoConcedida.size())
            {
                // The full list is requested, including the ones already granted, so the result
                // will report them again.
                context.requestPermissions(permissoes.toArray(new String[permissoes.size()]), cSysPermissaoControle);
                ListaPermicoes.add(permissoesInterno);
            } else {
                Log.i("SolicitarPermissao", "Já Ok");
                if(onFinish != null) onFinish.OnSucesso();
            }
        } else {
            Log.i("SolicitarPermissao", "Não é necesario");
            if(onFinish != null) onFinish.OnSucesso();
        }
    }

    public class Permissoes {
        public ArrayList<String> Permissao;
        public OnPermissaoFinish OnFinish;
        public ArrayList<String> PermissaoConcedida = new ArrayList<>();
        public ArrayList<String> PermissaoNegada = new ArrayList<>();
    }

    public void SetResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("SetResult", "Verificando requestcode");
        if(cSysPermissaoControle != requestCode) return;

        Log.i("SetResult", "Verificando permissao");
        if (permissions.length <= 0 || grantResults.length <= 0) return;

        // Each returned permission is matched case-insensitively against every queued request, so
        // one result can complete several requests that share a permission. The contains checks
        // keep a permission already counted, such as one granted before the request, from being
        // added twice.
        for(int i = 0; i < permissions.length; i++) {
            for (SysPermissaoControle.Permissoes permissoes : ListaPermicoes) {
                for (String permissao: permissoes.Permissao) {
                    if(permissao.equalsIgnoreCase(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if(!permissoes.PermissaoConcedida.toString().contains(permissions[i])) {
                                permissoes.PermissaoConcedida.add(permissions[i]);
                            }
                            Log.i("SetResult", "OK");
                        } else {
                            if(!permissoes.PermissaoNegada.toString().contains(permissions[i])) {
                                permissoes.PermissaoNegada.add(permissions[i]);
                            }
                            Log.i("SetResult", "Negado");
                        }
                    }
                }
            }
        }
        // Example: with CAMERA already granted and LOCATION also requested, Concedida starts as
        // [CAMERA]; a result of CAMERA granted and LOCATION denied leaves Concedida [CAMERA] and
        // adds Negada [LOCATION], so 1 + 1 equals 2 and OnErro fires. Walking backwards keeps
        // removals from shifting entries not yet visited.
        for(int i = ListaPermicoes.size() - 1; i >= 0; i--) {
            SysPermissaoControle.Permissoes permissoes = ListaPermicoes.get(i);
            if(permissoes.PermissaoConcedida.size() + permissoes.PermissaoNegada.size() == permissoes.Permissao.size() ) {
                if(permissoes.OnFinish == null) continue;

                if (permissoes.PermissaoNegada.size() > 0) {
                    permissoes.OnFinish.OnErro();
                } else {
                    permissoes.OnFinish.OnSucesso();
                }
                ListaPermicoes.remove(permissoes);
            }
        }

    }
}
