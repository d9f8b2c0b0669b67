/*
 * Decodes a byte response into text, cuts it at each newline and hands every non-empty line to
 * parseLine. parseLine walks the line character by character with a single in-quotes flag. The
 * result is one string array per kept line, in input order.
 */
package unnamed;

import java.util.Vector;

/**
 * 設定・一覧・サーバ応答の CSV を読みます。
 * 1 行 1 レコード (行末の CR は無視、空行は飛ばす)、"," 区切り、"…" で囲んだ項目は "," を含めてそのまま
 * ("" は " 1 文字)。行ごとに項目数は違ってよい。
 */
public final class ResponseParser {
    private ResponseParser() {
    }

    public static String[][] parse(byte[] data) {
        // Decoded with the platform's default charset.
        String text = new String(data);
        Vector rows = new Vector();
        int pos = 0;
        while (pos < text.length()) {
            int end = text.indexOf('\n', pos);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(pos, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.length() > 0) {
                rows.addElement(parseLine(line));
            }
            // Steps past the newline; for a last line with no newline, end equals the length,
            // which ends the loop.
            pos = end + 1;
        }
        String[][] result = new String[rows.size()][];
        rows.copyInto(result);
        return result;
    }

    private static String[] parseLine(String line) {
        Vector fields = new Vector();
        StringBuffer field = new StringBuffer();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c != '"') {
                    field.append(c);
                } else if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    field.append('"');
                    i++;
                } else {
                    quoted = false;
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                fields.addElement(field.toString());
                field = new StringBuffer();
            } else {
                field.append(c);
            }
        }
        // The field after the last comma is always added, so "a," yields two fields, a and an
        // empty one.
        fields.addElement(field.toString());
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }
}
