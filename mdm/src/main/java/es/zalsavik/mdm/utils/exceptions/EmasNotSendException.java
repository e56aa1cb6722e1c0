/*
 * Checked exception whose message is the fixed ERROR_MESSAGE prefix followed by the given text.
 * Creating one also logs that message at error level.
 */
package es.zalsavik.mdm.utils.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmasNotSendException extends Exception{

    private static final Logger logger = LoggerFactory.getLogger(EmasNotSendException.class.getName());
    public static final String ERROR_MESSAGE="No se ha podido enviar el EMAS, con el mensaje: ";

    public EmasNotSendException(String msg){
        super(ERROR_MESSAGE+msg);
        logger.error(ERROR_MESSAGE+msg);
    }

}
