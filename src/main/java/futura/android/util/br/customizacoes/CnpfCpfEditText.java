package futura.android.util.br.customizacoes;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import futura.android.util.br.FuncoesUteis;

/**
 * EditText for a CPF or a CNPJ: it keeps up to 14 digits and shows them with the mask of a CPF
 * (000.000.000-00, up to 11 digits) or of a CNPJ (00.000.000/0000-00, 12 to 14 digits).
 */
public class CnpfCpfEditText extends AppCompatEditText
{
	private static final String MASCARA_CPF  = "###.###.###-##";
	private static final String MASCARA_CNPJ = "##.###.###/####-##";

	private boolean mAtualizando = false;

	public CnpfCpfEditText(Context pContext, AttributeSet pAttrs)
	{
		super(pContext, pAttrs);
		init();
	}

	private void init()
	{
		// the phone keypad's filter lets the mask's '.', '/' and '-' in (the number one drops them)
		setInputType(InputType.TYPE_CLASS_PHONE);
		addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s)
			{
				if (mAtualizando)
					return;
				String formatado = mascarar(FuncoesUteis.SomenteNumeros(s.toString()));
				if (formatado.equals(s.toString()))
					return;
				mAtualizando = true;
				s.replace(0, s.length(), formatado);
				mAtualizando = false;
			}
		});
	}

	private static String mascarar(String pDigitos)
	{
		if (pDigitos.length() > 14)
			pDigitos = pDigitos.substring(0, 14);
		String mascara = (pDigitos.length() > 11) ? MASCARA_CNPJ : MASCARA_CPF;
		StringBuilder texto = new StringBuilder();
		int i = 0;
		for (char c : mascara.toCharArray())
		{
			if (i >= pDigitos.length())
				break;
			texto.append(c == '#' ? pDigitos.charAt(i++) : c);
		}
		return texto.toString();
	}
}
