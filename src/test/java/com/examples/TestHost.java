package com.examples;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import example.ExampleHost;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/** The mod joined to the example host once for all tests; lines run as a user types them. */
final class TestHost {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;
    /** How many of the main thread's tasks await has run. */
    static int tasksRun;

    private TestHost() {
    }

    /** Runs one line on this thread, the tests' main thread, and gives back what it answered. */
    static synchronized List<String> run(String line) {
        try {
            if (dispatcher == null) {
                dispatcher = ExampleHost.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        List<String> answers = new ArrayList<>();
        ExampleHost.run(dispatcher, line, new FabricClientCommandSource() {
            @Override
            public void sendFeedback(class_2561 message) {
                answers.add(message.toString());
            }

            @Override
            public void sendError(class_2561 message) {
                answers.add("error: " + message);
            }
        });
        return answers;
    }

    /** Runs the work the mod queues for the main thread until the condition holds. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15_000;
        try {
            while (!condition.getAsBoolean()) {
                assertTrue(System.currentTimeMillis() < deadline, "timed out waiting");
                Runnable task = class_310.method_1551().pollTask(20);
                if (task != null) {
                    task.run();
                    tasksRun++;
                }
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
