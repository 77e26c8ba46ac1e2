/*
 * Converts between JSON and objects after checking the data type: only "json", in any letter case,
 * is accepted, and any other type raises QCException with code "-1". json2Bean and bean2Json hand
 * the work to JSONMessageFactory, print the stack trace of any failure and return null instead.
 * bean2JsonString builds its own pretty-printing Gson.
 */
package it.velnoza.velnoza.util

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import it.velnoza.velnoza.QCException

object BeanSerialiazer {

    const val DATA_TYPE_JSON = "json"
    const val DATA_TYPE_XML = "xml"
    const val JSONTYPE = DATA_TYPE_JSON

    @Throws(QCException::class)
    fun <T> json2Bean( dataType: String, requestMessage: String?, beanClass: Class<T>?): T? {

        if (dataType.equals(DATA_TYPE_JSON, ignoreCase = true)){
            return try{
                // Unchecked cast: a result whose type does not match T is not caught here and can
                // fail later where the caller uses it.
                JSONMessageFactory.json2Bean(requestMessage, beanClass ) as T?;
            }catch (ex: Throwable ){
                ex.printStackTrace();
                null
            }

        }else{
            throw QCException("Not supported data format: $dataType", "-1")
        }
    }


    @Throws(QCException::class)
    fun bean2Json( dataType: String, response: Any?): JsonObject? {

        if (dataType.equals(DATA_TYPE_JSON, ignoreCase = true)){

            return try{
                JSONMessageFactory.bean2Json(response);
            }catch (ex: Throwable){
                ex.printStackTrace();
                null
            }

        }else{
            throw QCException("Not supported data format: $dataType", "-1")
        }
    }


    @Throws(QCException::class)
    fun bean2JsonString( dataType: String, response: Any?): String {

        if (dataType.equals(DATA_TYPE_JSON, ignoreCase = true)){

            val gson = GsonBuilder().setPrettyPrinting().create();
            // Gson writes a null response as the text "null" rather than throwing.
            return gson.toJson(response);

        }else{
            throw QCException("Not supported data format: $dataType", "-1")
        }
    }

}
