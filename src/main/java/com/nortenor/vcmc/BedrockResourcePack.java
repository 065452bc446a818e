/*
 * Copies the Bedrock resource pack bundled in the plugin jar to the plugin's data folder and, when
 * a Geyser plugin is loaded, into that plugin's packs folder. installBedrockResourcePack reads the
 * bytes once through readResource and passes them to writeIfChanged for each target.
 * writeIfChanged skips a file whose SHA-256 already matches, and otherwise writes a temporary file
 * and moves it into place.
 */
package com.nortenor.vcmc;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

import org.bukkit.plugin.Plugin;

public final class BedrockResourcePack {
    /**
     * Returns true only when Geyser's copy was written on this call. A missing resource, no
     * Geyser, an unchanged pack or any exception gives false, and exceptions are logged rather
     * than thrown.
     */
    public static boolean installBedrockResourcePack(VCMCPlugin plugin) {
        try {
            byte[] bedrockPack = readResource(plugin, "bedrock/vcmc-rp.zip");
            if (bedrockPack == null || bedrockPack.length == 0) {
                plugin.getLogger().warning("[VCMC] Bundled Bedrock resource pack is missing.");
                return false;
            }
            File export = new File(plugin.getDataFolder(), "vcmc-bedrock-rp.zip");
            // The export copy is written even without Geyser; its changed flag only decides
            // whether the export path is logged.
            boolean exportedChanged = writeIfChanged(export, bedrockPack);
            // Falls back to the second plugin name when the first is not loaded.
            Plugin geyser = plugin.getServer().getPluginManager().getPlugin("Geyser-Spigot");
            if (geyser == null)
                geyser = plugin.getServer().getPluginManager()
                        .getPlugin("Geyser-Bukkit");
            if (geyser == null) {
                if (exportedChanged)
                    plugin.getLogger().info("[VCMC] Bedrock RP exported to "
                            + export.getPath());
                return false;
            }
            File targetFile = new File(geyser.getDataFolder(),
                    "packs/vcmc-rp.zip");
            boolean installed = writeIfChanged(targetFile, bedrockPack);
            if (installed)
                plugin.getLogger().warning(
                        "[VCMC] Geyser Bedrock RP installed/updated. "
                        + "Restart once so Geyser loads it.");
            else
                plugin.getLogger().info(
                        "[VCMC] Geyser Bedrock RP is up to date.");
            return installed;
        } catch (Exception e) {
            plugin.getLogger().warning("[VCMC] Could not install the "
                    + "Geyser Bedrock RP: " + e.getMessage());
        }
        return false;
    }

    private static byte[] readResource(VCMCPlugin plugin, String path)
            throws Exception {
        InputStream stream = plugin.getResource(path);
        if (stream == null)
            return null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 only at end of stream, so a zero-byte read just appends nothing and
            // the loop continues.
            while ((read = stream.read(buffer)) >= 0)
                output.write(buffer, 0, read);
            return output.toByteArray();
        } finally {
            stream.close();
        }
    }

    private static boolean writeIfChanged(File target, byte[] data)
            throws Exception {
        // Comparing digests means an identical file is left untouched and reported as unchanged.
        if (target.isFile() && MessageDigest.isEqual(
                sha256(Files.readAllBytes(target.toPath())),
                sha256(data)))
            return false;
        File directory = target.getParentFile();
        if (directory != null)
            directory.mkdirs();
        // The temporary file sits in the target's own directory so the move below can be a rename
        // within that directory.
        File temporary = new File(directory, target.getName() + ".tmp");
        FileOutputStream output = new FileOutputStream(temporary);
        try {
            output.write(data);
        } finally {
            output.close();
        }
        try {
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary.toPath(), target.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }
}
