// Stand-in for Geyser (a whole Bedrock proxy, not rebuilt): which players came in through Bedrock,
// their language, and the forms sent to them, printed and answered from the host's console.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.api.Geyser;
import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.StandInForms;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;

public final class StandInGeyser implements GeyserApi {
    private final Map<UUID, BedrockConnection> connections = new ConcurrentHashMap<>();

    private StandInGeyser() {
    }

    /** Puts Geyser on the server: the Geyser-Spigot plugin and the API. */
    public static StandInGeyser install(StandInServer server) {
        StandInGeyser geyser = new StandInGeyser();
        Geyser.set(geyser);
        server.addPlugin(new StandInPlugin(server, "Geyser-Spigot", "2.4.0"));
        return geyser;
    }

    public final class BedrockConnection implements GeyserConnection {
        private final StandInPlayer player;
        private final String language;
        private volatile StandInForms.Answerable form;

        BedrockConnection(StandInPlayer player, String language) {
            this.player = player;
            this.language = language;
        }

        @Override
        public String languageCode() {
            return language;
        }

        @Override
        public boolean sendForm(Form sent) {
            // In this stub, a form that is not a StandInForms.Answerable throws
            // ClassCastException, and the form is only printed to the console. Geyser sends any
            // Cumulus form to the Bedrock client.
            form = (StandInForms.Answerable) sent;
            System.out.println("[" + player.getName() + "] (form) " + sent);
            return true;
        }

        /** The form last sent, or null. */
        public StandInForms.Answerable form() {
            return form;
        }

        /** Answers the form last sent, as the Bedrock client would. */
        public void answer(String text) {
            StandInForms.Answerable answered = form;
            if (answered == null) throw new IllegalStateException("no form open");
            form = null;
            answered.answer(text);
        }
    }

    /** A player joining through Geyser, with the Bedrock client's language (for example en_US, ar_SA). */
    public StandInPlayer joinBedrock(StandInServer server, String name, String language) {
        StandInPlayer player = server.prepare(name);
        connections.put(player.getUniqueId(), new BedrockConnection(player, language));
        return server.join(name);
    }

    @Override
    public boolean isBedrockPlayer(UUID uuid) {
        return connections.containsKey(uuid);
    }

    @Override
    public BedrockConnection connectionByUuid(UUID uuid) {
        return connections.get(uuid);
    }
}
