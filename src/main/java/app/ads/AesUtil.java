package app.ads;

/**
 * The key that decodes AppConfig's hidden values is not part of this project, so nothing is
 * decoded here: the value is handed on unchanged. A run or test sets the plain value it needs.
 */
public class AesUtil {
    public static String decryptBase64(String cipherTextBase64) {
        return cipherTextBase64;
    }
}
