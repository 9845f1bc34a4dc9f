/*
 * Maps single characters through a table read from chinese_map.txt in the dictionary directory.
 * The table is read on the first convert call and kept in this instance. Because
 * UserWordStore.getUserDictionary builds a new mapper on every call, each mapper reads the file on
 * its own first use.
 */
package tw.torrevex.macos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import tw.torrevex.ime.env.CharMapper;

public final class ChineseCharMapper implements CharMapper {
    private UserWordStore store;
    private Map<Character, Character> charMap;

    ChineseCharMapper(UserWordStore owner) {
        super();
        store = owner;
    }

    @Override
    public final char convert(char input) {
        try {
            if (charMap == null) {
                // Kept only once the whole file is read, so a failed read is tried again.
                Map<Character, Character> map = new HashMap<>();
                File myFile = new File(TorrevexService.getInstance().getDictionaryDirectory(), "chinese_map.txt");
                // The file is UTF-16LE. Its first character is the byte-order mark, which is
                // skipped below. The rest is read as pairs of characters: the source character,
                // then the character it maps to.
                try (BufferedReader inputReader = new BufferedReader(new InputStreamReader(new FileInputStream(myFile), "UTF-16LE"), 512)) {
                    char[] tmpCharBytes = new char[2];

                    inputReader.read(); // skip BOM mark

                    while (inputReader.read(tmpCharBytes) != -1) {
                        map.put(tmpCharBytes[0], tmpCharBytes[1]);
                    }
                }
                charMap = map;
            }

            Character output = charMap.get(input);
            // A character missing from the table maps to '\0'. A failed read gives '?' instead, so
            // callers can tell the two cases apart.
            return (output == null) ? '\0' : output;
        } catch (IOException e) {
            FileLogger.errorLog("DictionaryInfo", "Cannot read chinese_map.txt");
            return '?';
        } catch (NullPointerException e) {
            FileLogger.errorLog("DictionaryInfo", "Cannot simplified Chinese failed");
            return '?';
        }
    }
}
