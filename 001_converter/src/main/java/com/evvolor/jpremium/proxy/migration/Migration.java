/*
 * Command-line entry point that loads the converter class named by the first argument from the
 * implementation subpackage of Converter's package. It reads the properties file named by the
 * second argument, builds the converter reflectively with a logger and those properties, runs
 * convert(), and logs the three counters.
 */
package com.evvolor.jpremium.proxy.migration;

import com.evvolor.jpremium.proxy.migration.converter.Converter;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs one converter from implementation/, named by its simple class name, with the settings of a
 * properties file.
 */
public class Migration {

    public static void main(String[] args) throws Exception {
        Logger logger = LoggerFactory.getLogger(Migration.class);
        Class<?> converterClass = null;
        // Any argument count other than two leaves converterClass null, so control falls through
        // to the usage message below.
        if (args.length == 2) {
            try {
                converterClass = Class.forName(Converter.class.getPackageName() + ".implementation." + args[0]);
            } catch (ClassNotFoundException exception) {
                logger.error("No converter named {}", args[0]);
            }
        }
        if (converterClass == null) {
            logger.error("Usage: java -jar <jar> <converter class, e.g. AuthMeConverter> <file.properties>");
            // Ends the JVM with status 2, so nothing below runs without both a resolvable class
            // and a file argument.
            System.exit(2);
        }

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
            properties.load(reader);
        }

        // The class must declare a public (Logger, Properties) constructor and implement
        // Converter. Otherwise getConstructor throws NoSuchMethodException or the cast throws
        // ClassCastException, and either one propagates out of main.
        Converter converter = (Converter) converterClass.getConstructor(Logger.class, Properties.class).newInstance(logger, properties);
        converter.convert();
        logger.info("Migration finished: {} total, {} successful, {} failed", converter.getTotalCount(), converter.getSuccessfulMigratedCount(), converter.getFailedMigratedCount());
    }
}
