package it.velnoza.velnoza.util

import android.content.Context
import android.content.res.AssetManager
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets

/**
 * Class `FileUtil`
 *
 */
object FileUtil {
    private const val TAG = "FileUtil"
    const val ASSET_CONTENTS_FOLDER = "contents"
    @JvmField var IS_ENCRYPT = false

    fun getIS_ENCRYPT(): Boolean {
        return IS_ENCRYPT
    }

    fun setIS_ENCRYPT(iS_ENCRYPT: Boolean) {
        IS_ENCRYPT = iS_ENCRYPT
    }

    /**
     * **Method**: Read the specified content of an [InputStream]
     */
    @Throws(IOException::class)
    fun toByteArray(`in`: InputStream): ByteArray {
        val os = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int
        do {
            // read returns -1 only at end of stream; a 0-byte read just loops again. The stream is
            // not closed here, the caller owns it.
            len = `in`.read(buffer)
            if (len != -1) {
                os.write(buffer, 0, len)
            }
        } while (len != -1)
        os.close()
        return os.toByteArray()
    }

    /**
     * `inputStreamToByteArray()`: Read the specified [InputStream]
     * into a byte array.
     *
     * @param is
     * @return byte[]
     */
    @Throws(IOException::class)
    fun inputStreamToByteArray(`is`: InputStream): ByteArray {
        val baos = ByteArrayOutputStream()
        val bufferSize = 16384
        val buffer = ByteArray(bufferSize)
        do {
            // Same contract as toByteArray, with a 16 KB buffer; the caller still closes the
            // stream.
            val len = `is`.read(buffer, 0, bufferSize)
            if (len == -1) {
                break
            }
            baos.write(buffer, 0, len)
        } while (true)
        baos.flush()
        return baos.toByteArray()
    }

    fun getParentName(f: File?): String? {
        // Directories and null give null instead of a name.
        if (f != null && !f.isDirectory) {
            val path = f.parent
            // Only '/' is searched, so a path with no separator returns the whole parent path. A
            // file without a parent throws here.
            val index = path!!.lastIndexOf("/")
            return path.substring(index + 1)
        }
        return null
    }

    @Throws(IOException::class)
    fun fileToByteArray(f: File): ByteArray? {
        // A missing file gives null, not an exception; readFile then fails on the null.
        if (!f.exists()) {
            return null
        }

        val bos = ByteArrayOutputStream()
        var `in`: InputStream? = null
        try {
            `in` = FileInputStream(f)

            val buf = ByteArray(4096)
            var sz: Int
            while (true) {
                sz = `in`.read(buf)
                if (sz == -1) {
                    break
                }
                bos.write(buf, 0, sz)
            }
        } finally {
            try {
                bos.close()
            } catch (t: IOException) {

            }

            try {
                `in`?.close()
            } catch (t: IOException) {

            }

        }
        return bos.toByteArray()
    }

    /**
     * **Method**: Read the content of the specified file.
     *
     * @param fileToRead
     * @param encrypted
     * @param ctx
     * @return String: Text contained in the file.
     * @throws IOException
     */
    @Throws(IOException::class)
    fun readFile(fileToRead: File, encrypted: Boolean, ctx: Context?): String {
        // Get byte array from File
        try {
            var fileBytes = fileToByteArray(fileToRead)
            // The same password is passed by writeFile, so a file written encrypted must be read
            // with encrypted set to true.
            fileBytes = if (encrypted) {
                CryptUtils.decryptBytes("<CRYPT_PASSWORD>", fileBytes)
            } else {
                fileBytes
            }

            return String(fileBytes!!, StandardCharsets.UTF_8)
        } catch (x: Exception) {
            x.printStackTrace()
            throw IOException("Exception raised in: FileUtils.readFile(): $x", null)
        }
    }

    /**
     * **Method**: Remove recursively all files within a File object
     */
    fun deleteFolderRecursive(fOrD: File) {
        // Children are deleted first because a directory is only removed once it is empty. Delete
        // results are not checked.
        if (fOrD.exists()) {
            val files = fOrD.listFiles()
            if (files != null) {
                for (f in files) {
                    if (f.isDirectory) {
                        deleteFolderRecursive(f)
                    } else {
                        f.delete()
                    }
                }
            }
            fOrD.delete()
        }
    }

    /**
     * **Method**: Write a binary content into a File.
     *
     * @param f
     * @param bytes
     * @param encrypted
     * @param ctx
     * @throws Exception
     */
    @Throws(Exception::class)
    fun writeFile(f: File, bytes: ByteArray, encrypted: Boolean, ctx: Context?) {
        var fileBytes = bytes
        // The log below reports the size before encryption, not the bytes on disk.
        if (encrypted) {
            fileBytes = CryptUtils.encryptBytes("<CRYPT_PASSWORD>", bytes)!!
        }

        val fos = FileOutputStream(f)
        fos.write(fileBytes)
        fos.close()
        Log.v(TAG, "-- " + bytes.size + " written in file: " + f)
    }

    /**
     * **Method**: Read the text content of the specified asset file.
     *
     * @param fileName
     * @param ctx
     * @return String
     */
    fun readFileFromAsset(fileName: String?, ctx: Context): String {
        val text = StringBuilder()
        var inputStream: InputStream? = null
        var isr: InputStreamReader? = null
        var bufferedReader: BufferedReader? = null
        try {
            val aMgr = ctx.resources.assets
            inputStream = aMgr.open(fileName!!,
                    AssetManager.ACCESS_RANDOM)
            isr = InputStreamReader(inputStream)
            bufferedReader = BufferedReader(isr)
            var line: String?
            while (true) {
                line = bufferedReader.readLine()
                if (line == null) {
                    break
                }

                // readLine drops line breaks, so the lines come back joined with no separator.
                text.append(line)
            }

            return text.toString()
        } catch (e: Exception) {
            // Exceptions are ignored: the text read so far is returned
            val msg = e.message
        } finally {
            try {
                isr?.close()
                inputStream?.close()
                bufferedReader?.close()
            } catch (e: Exception) {
                val message = e.message
            }

        }
        return text.toString()
    }

    /**
     * Read the specified asset file as a byte[] array.
     *
     * @param fileName
     * @param ctx
     * @return byte[]: Data read from the File
     */
    fun readFileFromAssetAsByte(fileName: String?, ctx: Context): ByteArray? {
        var bytes: ByteArray? = null
        var `is`: InputStream? = null
        try {
            val aMgr = ctx.resources.assets
            `is` = aMgr.open(fileName!!)
            bytes = toByteArray(`is`)
        } catch (t: Throwable) {
            t.printStackTrace()
        } finally {
            try {
                // If open failed the stream is null; the resulting error is caught just below.
                `is`!!.close()
            } catch (e: Exception) {

                val msg = e.message
            }

        }

        return bytes
    }

    /**
     * Get the id of the drawable resource with the specified name,
     * without its extension.
     *
     * @param resourceName
     * @param ctx
     * @return [Integer]
     */
    fun getResourceByName(resourceName: String?, ctx: Context): Int {
        val niceName = removeExtension(resourceName)
        Log.v(TAG, "-- FileUtil.getResourceByName() " + niceName)
        // getIdentifier returns 0 when no drawable has this name.
        return ctx.resources.getIdentifier(niceName, "drawable",
                ctx.applicationInfo.packageName)
    }

    private fun removeExtension(coverFile: String?): String? {
        var coverFile = coverFile
        if (coverFile != null) {
            // Remove the extension
            val dotPosition = coverFile.indexOf(".")
            // Cuts at the first dot, so "a.b.png" becomes "a". A name starting with a dot is kept
            // whole.
            if (dotPosition > 0) {
                coverFile = coverFile.substring(0, dotPosition)
            }
        }
        return coverFile
    }
}
