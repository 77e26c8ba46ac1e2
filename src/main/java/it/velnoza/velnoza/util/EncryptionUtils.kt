package it.velnoza.velnoza.util

/**
 * The body encoding between the app and its server: AES with CryptUtils.BASIC_SEED_NO, as hex
 * text. An empty text stays empty.
 */
object EncryptionUtils {
    @JvmStatic
    fun encrypt(clear: String?): String? =
        if (clear.isNullOrEmpty()) clear else CryptUtils.encrypt(CryptUtils.BASIC_SEED_NO, clear)

    /**
     * Only this side trims, so whitespace around received text never reaches CryptUtils.decrypt;
     * encrypt passes its text unchanged.
     */
    @JvmStatic
    fun decrypt(encrypted: String?): String? =
        if (encrypted.isNullOrEmpty()) encrypted else CryptUtils.decrypt(CryptUtils.BASIC_SEED_NO, encrypted.trim())
}
