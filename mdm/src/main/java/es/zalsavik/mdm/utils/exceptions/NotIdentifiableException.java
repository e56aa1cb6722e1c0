/*
 * Checked exception that logs a fixed error line when constructed. It passes nothing to the
 * superclass, so getMessage returns null.
 */
package es.zalsavik.mdm.utils.exceptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotIdentifiableException extends Exception{

    private static final Logger logger = LoggerFactory.getLogger(NotIdentifiableException.class.getName());

    public NotIdentifiableException(){
        logger.error("No se han introducido los parámetros necesarios para poder identificar el usuario");
    }

}
