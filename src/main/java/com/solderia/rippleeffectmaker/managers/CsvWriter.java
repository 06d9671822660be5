package com.solderia.rippleeffectmaker.managers;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Writes rows of a CSV file (RFC 4180 quoting).
 */
public class CsvWriter {

    /** Values with a comma, quote or line break are quoted; null is written as an empty field. */
    public static void writeCsvRow(Writer writer, List<String> values) throws IOException {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.size(); i++) {
            String value = values.get(i) == null ? "" : values.get(i);
            if (i > 0) {
                row.append(',');
            }
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            row.append(value);
        }
        writer.write(row.append("\r\n").toString());
    }
}
