/*
 * Encrypts and decrypts with AES, using the UTF-8 bytes of the seed string directly as the key,
 * and converts between bytes and uppercase hex text. The String pair stores ciphertext as hex, so
 * decrypt expects exactly what encrypt returned for the same seed. The ByteArray pair skips the
 * hex step. All four public entry points return null for null input.
 */
package it.velnoza.velnoza.util

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec

object CryptUtils {

    private const val HEX = "0123456789ABCDEF"
    const val BASIC_SEED_NO = "CHANGE_ME_SEED16"

    @Throws(Exception::class)
    fun encrypt(seed: String, cleartext: String?): String? {
        if (cleartext == null) {
            return null
        }

        // The seed's byte length must be a valid AES key size (16, 24 or 32 bytes); otherwise
        // cipher init throws InvalidKeyException.
        val rawKey: ByteArray = seed.toByteArray()
        val result: ByteArray = encrypt(rawKey, cleartext.toByteArray())
        return toHex(result)
    }

    @Throws(Exception::class)
    fun decrypt(seed: String, encrypted: String?): String? {
        if (encrypted == null) {
            return null
        }

        val rawKey: ByteArray = seed.toByteArray()
        val enc: ByteArray = toByte(encrypted)
        val result: ByteArray = decrypt(rawKey, enc)
        // Decodes the plaintext bytes as UTF-8, which matches the toByteArray call in encrypt.
        return String(result)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun encryptBytes(seed: String, clearBytes: ByteArray?): ByteArray? {
        if (clearBytes == null) {
            return null
        }

        val rawKey: ByteArray = seed.toByteArray()
        val result: ByteArray = encrypt(rawKey, clearBytes!!)
        return result
    }

    @JvmStatic
    @Throws(Exception::class)
    fun decryptBytes(seed: String, encrypted: ByteArray?): ByteArray? {
        if (encrypted == null) {
            return null
        }

        val rawKey: ByteArray = seed.toByteArray()
        val result: ByteArray = decrypt(rawKey, encrypted!!)
        return result
    }

    @Throws(Exception::class)
    private fun getRawKey(seed: ByteArray?): ByteArray {
        val kgen = KeyGenerator.getInstance("AES")
        val sr = SecureRandom.getInstance("SHA1PRNG")
        sr.setSeed(seed)
        kgen.init(128, sr)
        val skey = kgen.generateKey()
        return skey.encoded
    }

    @Throws(Exception::class)
    private fun encrypt(raw: ByteArray, clear: ByteArray): ByteArray {
        val skeySpec = SecretKeySpec(raw, "AES")

        // Only the algorithm name is given, so mode and padding are the provider's defaults, and
        // decrypt must get the same defaults to read the result.
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
        val encrypted = cipher.doFinal(clear)
        return encrypted
    }

    @Throws(Exception::class)
    private fun decrypt(raw: ByteArray, encrypted: ByteArray): ByteArray {
        val skeySpec = SecretKeySpec(raw, "AES")
        val cipher = Cipher.getInstance("AES")
        cipher.init(Cipher.DECRYPT_MODE, skeySpec)
        val decrypted = cipher.doFinal(encrypted)
        return decrypted
    }

    fun toHex(txt: String): String {
        return toHex(txt.toByteArray())
    }
    fun fromHex(hex: String): String {
        return String(toByte(hex))
    }

    fun toByte(hexString: String): ByteArray {
        // Reads two hex digits per byte; an odd trailing digit is dropped and a non-hex digit
        // throws NumberFormatException. For example, "0AFF" gives 0x0A and then 255, which toByte
        // wraps to -1.
        val len = hexString.length / 2
        val result = ByteArray(len)
        for (i in 0 until len) {
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).toByte()
        }
        return result
    }

    fun toHex(buf: ByteArray?): String {
        var res : String? = null

        if (buf == null)
            // A null buffer gives an empty string, not null.
            return ""

        val result = StringBuffer(2 * buf!!.size)
        for (i in buf!!.indices) {
            appendHex(result, buf[i])
        }
        res= result.toString()
        return res
    }

    private fun appendHex(sb: StringBuffer, b: Byte) {
        // Masking with 0x0f keeps sign extension out of the index: byte 0xAF is -81 as an Int, -81
        // shr 4 is -6, and -6 and 0x0f is 10, giving 'A'; then -81 and 0x0f is 15, giving 'F'.
        sb.append(HEX[b.toInt().shr(4) and 0x0f]).append(HEX[b.toInt() and 0x0f])
    }
}
