/*
 * Checked exception with the fixed ERROR_MESSAGE as its message. Constructing it logs that message
 * at error level, whether or not it is later thrown.
 */
package es.zalsavik.mdm.utils.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropagationFailedWithEmasException extends Exception {

    private static final Logger logger = LoggerFactory.getLogger(PropagationFailedWithEmasException.class.getName());
    public static final String ERROR_MESSAGE ="Ha fallado la propagacion del dato y se ha enviado un Emas";

    public PropagationFailedWithEmasException() {
        super(ERROR_MESSAGE);
        logger.error(ERROR_MESSAGE);
    }
}
