package com.alrilor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The reader stand-in's slot: the card file that the property "reader.card" names.
 */
public class ReaderSlot {

    public final Path card;

    public ReaderSlot() throws IOException {
        card = Files.createTempFile("slot", ".card");
        Files.delete(card);
    }

    /** Plugs in the reader, with an empty slot. */
    public void attach() {
        System.setProperty("reader.card", card.toString());
    }

    public void detach() {
        System.clearProperty("reader.card");
    }

    /** Inserts a sample card from stubs/reader/cards, or swaps the one inserted. */
    public void insert(String sampleCard) throws IOException {
        Files.copy(Paths.get("stubs/reader/cards", sampleCard), card, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Inserts a card with these key=value lines. */
    public void insertLines(String... lines) throws IOException {
        Files.write(card, String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    public void pull() throws IOException {
        Files.deleteIfExists(card);
    }
}
