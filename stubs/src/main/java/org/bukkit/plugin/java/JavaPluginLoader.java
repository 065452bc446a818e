// Stand-in for the Paper/Bukkit API (not served by any registry we reach): only the members VCMC calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

/** Loads a plugin the way a server loads plugins/*.jar: reads plugin.yml and creates its main class. */
public final class JavaPluginLoader {
    private JavaPluginLoader() {
    }

    public static JavaPlugin loadJar(Server server, File jar, File pluginsFolder) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, JavaPluginLoader.class.getClassLoader());
        return load(server, loader, pluginsFolder);
    }

    /** Loads the plugin whose plugin.yml the class loader holds; its data folder is pluginsFolder/name. */
    public static JavaPlugin load(Server server, ClassLoader loader, File pluginsFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException("No plugin.yml");
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(server, description, new File(pluginsFolder, description.getName()), loader);
        return plugin;
    }

    static Logger logger(String name) {
        Logger logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                }

                @Override
                public void flush() {
                    System.out.flush();
                }

                @Override
                public void close() {
                }
            });
        }
        return logger;
    }
}
