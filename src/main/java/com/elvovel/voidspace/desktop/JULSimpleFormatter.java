/*
 * Turns each java.util.logging record into one text line: local date, time with milliseconds,
 * level name, the source in brackets and the formatted message, followed by the stack trace of any
 * attached throwable.
 */
package com.elvovel.voidspace.desktop;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class JULSimpleFormatter extends Formatter {

    @Override
    public String format(LogRecord record) {
        // Falls back to the logger name when the record carries no source class name.
        String source = record.getSourceClassName() != null ? record.getSourceClassName() : record.getLoggerName();
        ZonedDateTime time = ZonedDateTime.ofInstant(record.getInstant(), ZoneId.systemDefault());
        // %n ends the message line with the platform line separator, so an appended stack trace
        // starts on a line of its own.
        StringBuilder line = new StringBuilder(String.format("%1$tF %1$tT.%1$tL %2$s [%3$s] %4$s%n",
            time, record.getLevel().getName(), source, formatMessage(record)));

        if (record.getThrown() != null) {
            StringWriter stackTrace = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(stackTrace));
            line.append(stackTrace);
        }
        return line.toString();
    }
}
