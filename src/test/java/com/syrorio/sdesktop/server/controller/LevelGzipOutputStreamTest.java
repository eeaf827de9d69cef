package com.syrorio.sdesktop.server.controller;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class LevelGzipOutputStreamTest {
    @Test
    void screenBlockSurvivesCompressionAtEachLevelChange() throws Exception {
        byte[] block = new byte[64 * 64 * 3];
        new Random(7).nextBytes(block);
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        LevelGzipOutputStream gz = new LevelGzipOutputStream(compressed, 3);
        gz.write(block, 0, block.length / 2);
        gz.setLevel(5);
        gz.write(block, block.length / 2, block.length - block.length / 2);
        gz.close();
        byte[] back = new GZIPInputStream(new ByteArrayInputStream(compressed.toByteArray())).readAllBytes();
        assertArrayEquals(block, back);
    }
}
