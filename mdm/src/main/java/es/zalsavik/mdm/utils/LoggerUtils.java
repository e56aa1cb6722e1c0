package es.zalsavik.mdm.utils;

import es.zalsavik.mdm.enums.MdmLogLevel;

import org.slf4j.Logger;

public class LoggerUtils {

  private static LoggerUtils loggerUtils = new LoggerUtils();

  private LoggerUtils() {}

  /**
   * Escribe el mensaje en nivel info y, si el nivel es DEBUG, también en nivel debug.
   *
   * @param logger logger a usar
   * @param message cuerpo del log
   * @param logLevel nivel de log configurado
   */
  public static void createLog(Logger logger, String message, MdmLogLevel logLevel) {

    // With DEBUG the message is written twice, at debug and at info; any other level, null
    // included, logs at info only.
    if (MdmLogLevel.DEBUG.equals(logLevel)) {
      logger.debug(message);
    }

    logger.info(message);

  }

}
