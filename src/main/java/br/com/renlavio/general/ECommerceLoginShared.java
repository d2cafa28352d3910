/*
 * Keeps the e-commerce login and password in shared preferences, AES-encrypted and Base64-encoded.
 * The setters encrypt a value before writing it through ECommerceUtils, and the getters decrypt
 * after reading. Both kinds swallow exceptions, and a getter then returns null. The key is the
 * SHA-256 hash of KEY_AES_ENCRYPT, so changing that string makes values stored earlier impossible
 * to decrypt. needShowLoginView checks whether the stored login is empty.
 */
package br.com.renlavio.general;

import android.util.Base64;

import br.com.renlavio.core.ECommerceUtils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ECommerceLoginShared {

 /**
  * This passphrase is hashed into the AES key and is a mutable public static, so reassigning it
  * changes the key for every later read and write.
  */
 static public  String KEY_AES_ENCRYPT   = "PLACEHOLDER_AES_KEY";
 static public  String KEY_LOGIN_ECOMMERCE = "key_login_ecommerce";
 static public  String KEY_SENHA_ECOMMERCE = "key_senha_ecommerce";

    public ECommerceLoginShared() {
        super();
    }



    public static void setLogin(String pLogin){
        try {
            ECommerceUtils.setStringSharedPreferences(KEY_LOGIN_ECOMMERCE,encrypt(pLogin));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setSenha(String pSenha){
        try {
            ECommerceUtils.setStringSharedPreferences(KEY_SENHA_ECOMMERCE,encrypt(pSenha));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static String getSenha(){
        try {
            return decrypt(ECommerceUtils.getStringSharedpreferences(KEY_SENHA_ECOMMERCE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getLogin(){
        try {
            return decrypt(ECommerceUtils.getStringSharedpreferences(KEY_LOGIN_ECOMMERCE));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }



    private static String decrypt(String value) throws Exception {

        // An empty stored value comes back as empty without decryption. A null value throws here,
        // and the calling getter then returns null.
        if (value.equals("")) {
            return "";
        }

        SecretKeySpec sks = generateKey(KEY_AES_ENCRYPT);

        // "AES" alone uses the provider's default mode and padding, so values must be decrypted
        // under the same provider defaults they were encrypted with.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, sks);

        byte[] decrypted = cipher.doFinal(Base64.decode(value,Base64.DEFAULT));

        return new String(decrypted);
    }

    private static String encrypt(String value) throws Exception {

        if (value.equals("")) {
            return "";
        }

        SecretKeySpec sks = generateKey(KEY_AES_ENCRYPT);

        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, sks);
        // The plaintext is turned into bytes with the platform default charset, which matches the
        // new String call in decrypt.
        return Base64.encodeToString(cipher.doFinal(value.getBytes()),Base64.DEFAULT);
    }

    // The AES key is the SHA-256 hash of the given passphrase
    private static SecretKeySpec generateKey(String senhaErp) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = senhaErp.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        // A SHA-256 digest is 32 bytes, so the resulting key is a 256-bit AES key.
        byte[] key = digest.digest();
        return new SecretKeySpec(key, "AES");
    }


    public static boolean needShowLoginView() {
        // Compares the raw encrypted preference string directly, which needs no decryption because
        // encrypt stores an empty login as empty.
        return ECommerceUtils.getStringSharedpreferences(KEY_LOGIN_ECOMMERCE).equals("");
    }
}
