/*
 * Checks how VoidspaceVersionNumber reads a version out of text and rejects text with no digit. It
 * also checks that ordering, equality and hash code all treat a version as a build number plus an
 * optional revision.
 */
package com.elvovel.voidspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class VoidspaceVersionNumberTest {

    @ParameterizedTest
    @CsvSource({"Client-12+3.jar, 12+3", "build 7, 7"})
    void takesTheFirstNumberInAString(String text, String version) {
        // The first number is kept together with its +revision, and the text around it is dropped:
        // Client-12+3.jar gives 12+3.
        assertEquals(version, VoidspaceVersionNumber.fromString(text).toString());
    }

    @Test
    void refusesAStringWithoutADigit() {
        assertThrows(IllegalArgumentException.class, () -> VoidspaceVersionNumber.fromString("Client.jar"));
    }

    @Test
    void ordersByBuildThenRevisionAndEqualsAgreesWithHashCode() {
        List<String> sorted = Stream.of("12+10", "12+3", "9+7", "12")
            .map(VoidspaceVersionNumber::fromString).sorted()
            .map(VoidspaceVersionNumber::toString).collect(Collectors.toList());
        // Ordering is numeric, not textual: 12+10 comes after 12+3, and a bare 12 sorts before
        // 12+3.
        assertEquals(List.of("9+7", "12", "12+3", "12+10"), sorted);

        assertEquals(new VoidspaceVersionNumber(12, 3), VoidspaceVersionNumber.fromString("12+3"));
        assertEquals(new VoidspaceVersionNumber(12, 3).hashCode(), VoidspaceVersionNumber.fromString("12+3").hashCode());
        // Build and revision are compared by position, so swapping them gives a different version.
        assertNotEquals(new VoidspaceVersionNumber(12, 3), new VoidspaceVersionNumber(3, 12));
    }
}
