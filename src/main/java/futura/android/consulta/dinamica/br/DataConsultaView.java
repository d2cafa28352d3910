/*
 * Shows a date picker dialog and hands the picked date to a callback as a java.util.Date. Show
 * stores the callback and clears the cancel flag before displaying the dialog. onKey raises that
 * flag when back is pressed, and onDateSet then drops the result instead of calling the callback.
 */
package futura.android.consulta.dinamica.br;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.DatePicker;

import futura.android.application.br.MobileApp;
import futura.android.br.R;
import futura.android.util.br.FuncoesUteis;

import java.util.Date;

public class DataConsultaView implements OnDateSetListener, OnKeyListener{
	
	/**
	 * Set by the back key and cleared by each Show call; while set, onDateSet returns without
	 * reaching the callback.
	 */
	boolean mCancel;
	
	onResultDate OnResultDate = null;
	
	public interface onResultDate{
		void OnSetDate(Date data);
	}

	public void Show(Context context, int pAno, int pMes, int pDia, onResultDate pResultDate){
		Log.d("Data Envia:",String.valueOf(pAno) + "/" +String.valueOf(pMes) + "/" + String.valueOf(pDia));
		DatePickerDialog pData = null;
		// The themed constructor is used only above Lollipop; older versions get the constructor
		// without a theme argument, so getTheme is not consulted there.
		if (FuncoesUteis.getAndroidVersion() > Build.VERSION_CODES.LOLLIPOP){
			pData = new DatePickerDialog(context, getTheme(), this, pAno, pMes, pDia );
		}else{
			pData = new DatePickerDialog(context, this, pAno, pMes, pDia );
		}

		pData.setCanceledOnTouchOutside(false);
		pData.setOnKeyListener(this);
		this.OnResultDate = pResultDate;
		mCancel = false;
		pData.show();
	}

    /**
     * Maps the app's current theme resource to the matching date picker dialog style, falling back
     * to the default style for any theme not listed.
     */
    private int getTheme() {
        int themes = MobileApp.getInstance().getThemes();
        if (themes == R.style.FuturaBlue){
            return R.style.DialogDatePickerThemeBlue;
        }else if (themes == R.style.FuturaAcai){
            return R.style.DialogDatePickerThemeDeep;
        }else if (themes == R.style.FuturaDark){
            return R.style.DialogDatePickerThemeDark;
        }else if (themes == R.style.FuturaIndigo){
            return R.style.DialogDatePickerThemeIndigo;
        }else if (themes == R.style.FuturaKiwi){
            return R.style.DialogDatePickerThemeCyan;
        }else if (themes == R.style.FuturaLight){
            return R.style.DialogDatePickerThemeLight;
        }else if (themes == R.style.FuturaRed){
            return R.style.DialogDatePickerThemeRed;
        }else if (themes == R.style.FuturaTeal){
            return R.style.DialogDatePickerThemeTeal;
        }

        return R.style.DialogDatePickerThemeDefault;
    }

    @Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		if (mCancel){
			return;
		}
		Log.d("Data Result:",String.valueOf(year) + "/" +String.valueOf(monthOfYear) + "/" + String.valueOf(dayOfMonth));
		if (OnResultDate != null){
			// The deprecated Date constructor takes years counted from 1900 and a zero-based
			// month, so the year is offset by 1900. The picker's month is already zero-based and
			// passes through unchanged. The resulting Date is at local midnight.
			Date dt = new Date(year - 1900, monthOfYear, dayOfMonth);
			OnResultDate.OnSetDate(dt);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Returning false leaves the key's normal handling in place, so back still closes the
		// dialog; only the flag records the cancel.
		if (keyCode == KeyEvent.KEYCODE_BACK){
			mCancel = true; 
		}
		return false;
	}
}
