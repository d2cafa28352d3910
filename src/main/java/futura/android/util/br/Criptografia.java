package futura.android.util.br;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Criptografia
{
	/** MD5 of the text's UTF-8 bytes, as 32 lower-case hex digits. */
	public static String criptografarMD5(String pTexto) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("MD5").digest(pTexto.getBytes(StandardCharsets.UTF_8));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
