// The example host: a stand-in for the game, doing its part for the mod and no more.
package example;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_7157;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the client entrypoints named in fabric.mod.json, fires the client command event, then
 * runs each line typed on standard input (such as "/windows open A") as a command on the main
 * thread, together with the work queued through class_310.method_1551().execute. A line ending in
 * '?' prints the suggestions for the text before it instead. The end of input quits.
 */
public final class ExampleHost {
    private ExampleHost() {
    }

    /** Loads the mod as the game does and gives the dispatcher its commands are registered on. */
    public static CommandDispatcher<FabricClientCommandSource> start() throws Exception {
        Configurator.setRootLevel(Level.INFO);
        try (Reader manifest = new InputStreamReader(ExampleHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(manifest).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                ClientModInitializer mod = (ClientModInitializer) Class.forName(entrypoint.getAsString())
                        .getDeclaredConstructor().newInstance();
                mod.onInitializeClient();
            }
        }
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157());
        return dispatcher;
    }

    /** Runs one typed line, answering through source as the game's chat would. */
    public static void run(CommandDispatcher<FabricClientCommandSource> dispatcher, String line, FabricClientCommandSource source) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (command.endsWith("?")) {
            String typed = command.substring(0, command.length() - 1);
            source.sendFeedback(class_2561.method_30163("Suggestions: "
                    + String.join(", ", dispatcher.getCompletionSuggestions(typed, source).join().getList())));
            return;
        }
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(class_2561.method_30163(e.getMessage()));
        } catch (RuntimeException e) {
            source.sendError(class_2561.method_30163("An unexpected error occurred trying to execute that command: " + e));
        }
    }

    public static void main(String[] args) throws Exception {
        CommandDispatcher<FabricClientCommandSource> dispatcher = start();
        FabricClientCommandSource console = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                System.out.println(message);
            }

            @Override
            public void sendError(class_2561 message) {
                System.err.println(message);
            }
        };
        class_310 client = class_310.method_1551();
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String typed = line.strip();
                    if (!typed.isEmpty()) {
                        client.execute(() -> run(dispatcher, typed, console));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            client.execute(() -> System.exit(0));
        }, "Input");
        input.setDaemon(true);
        input.start();
        while (true) {
            Runnable task = client.pollTask(Long.MAX_VALUE);
            if (task != null) {
                task.run();
            }
        }
    }
}
