/*
 * Checked exception whose message is ERROR_MESSAGE followed by the given exception's toString
 * text. The result is logged at error level as soon as the exception is constructed.
 */
package es.zalsavik.mdm.utils.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropagationFailedException extends Exception{

    private static final Logger logger = LoggerFactory.getLogger(PropagationFailedException.class.getName());
    public static final String ERROR_MESSAGE="Ha fallado el envío, error: ";

    public PropagationFailedException(Exception e){
        super(ERROR_MESSAGE+e);
        logger.error(ERROR_MESSAGE+e);
    }
}
