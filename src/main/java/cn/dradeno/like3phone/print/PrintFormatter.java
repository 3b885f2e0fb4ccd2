/*
 * Turns a JSON template of rows and a JSON object of values into printable items, which are
 * grouped in the caller's pages map by page number. buildPrint walks the rows in order. Separator
 * rows add filler text items, and code rows turn one resolved value into a QR or CODE_128 bitmap
 * spec. Field rows lay out up to eight cells across a 32-column line: layoutFields and fillCell
 * expand {key} and {id.key} placeholders into lines, padCells and assignCellWidths fix each cell's
 * extent, and flushLine wraps, aligns and GBK-encodes each line into PrintItemObj entries. A new
 * page number starts whenever the item kind switches between text, QR and barcode. The cell lists,
 * segments, buffer, cursor, mode and page number are shared instance state, so calls on one
 * instance must not overlap, and mode and pageIndex carry over between buildPrint calls.
 */
package cn.dradeno.like3phone.print;

import android.text.TextUtils;

import cn.dradeno.like3phone.bean.QrCodeBitmap;
import cn.dradeno.like3phone.helper.JsonUtil;

import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrintFormatter {
    /**
     * Maps a page number to a list of PrintItemObj or QrCodeBitmap; buildPrint replaces it with
     * the caller's map and then fills that map.
     */
    Map<Integer, Object> pages = new LinkedTreeMap<>();
    private List<PrintItemObj> printItems;
    private List<QrCodeBitmap> textItems;
    private PrintModel model;
    /**
     * Parsed printValues; a placeholder's first part is looked up here, and entries may be
     * Strings, Lists or Maps.
     */
    private Map<String, Object> values;
    /**
     * Cells for field indexes 1-4, plus the single cell of a type 2 row; cleared after every row.
     */
    protected List<PrintCell> leftCells = new ArrayList<>();
    /**
     * Cells for field indexes 5-8; padCells pads only these.
     */
    protected List<PrintCell> rightCells = new ArrayList<>();
    /**
     * Matches a brace-wrapped name of letters, digits, dots and underscores, such as {total} or
     * {items.name}; braces around any other characters stay literal text.
     */
    protected Pattern placeholderPattern = Pattern
            .compile("(\\{[A-Za-z0-9\\.\\_]+\\})");
    /**
     * Segments of the cell being filled; resolveValue and addRawSegment append to it, and fillCell
     * clears it.
     */
    protected List<PrintSegment> segments = new ArrayList<>();
    /**
     * Text used for a missing, non-string or out-of-range value.
     */
    protected String emptyText = "";
    /**
     * Returned by takeText once a cell has no lines left, which makes wrapCell produce no
     * fragments for that line.
     */
    protected String defaultText = "";
    protected int lineWidth = 32;
    /**
     * Copied from lineWidth when the object is built, so a later change to lineWidth does not
     * change it; field offsets are percentages of this width.
     */
    protected int columnWidth = lineWidth;
    /**
     * rightPadding is kept free after the last cell, and gap is kept free between a cell and the
     * next cell's left edge.
     */
    protected int rightPadding = 0;
    protected int gap = 1;
    protected int lineHeight = 0;
    protected int fontMode = 0;
    /**
     * Columns written on the current line so far; reset by lineFeed.
     */
    protected int cursorX = 0;
    protected PrintBuffer buffer = new PrintBuffer();
    /**
     * 10000 is set for text and separators, 10001 for QR codes and 10002 for barcodes; starting at
     * 10000 puts leading text rows on page 0.
     */
    protected int mode = 10000;//页类型，类型改变时换页
    protected int pageIndex = 0;//页号
    /**
     * Scratch space for repeatChar, which caps a repeated string at 128 characters.
     */
    protected char[] charBuf = new char[128];

    /**
     * Parses both JSON strings and appends items for each row to pages. Row type 1 is a separator,
     * type 2 a single-value code and type 0 a row of fields; rows of any other type add nothing.
     */
    public void buildPrint(String printContent, String printValues, Map<Integer, Object> pages) {
        this.pages = pages;
        this.values = JsonUtil.fromJson(printValues, new TypeToken<Map<String, Object>>() {
        });
        this.model = JsonUtil.fromJson(printContent, PrintModel.class);
        for (PrintRow row : this.model.getRows()) {
            int type = row.getType();
            int subType = row.getSubType();

            // Separators count as text, so a separator that follows a code row starts a new page.
            if (type == 1) {
                if (mode != 10000) {
                    mode = 10000;
                    pageIndex++;
                }
                addSeparator(subType, row.getLineSpace());
            } else if (type == 2) {
                String value = row.getValue();
                String text = "";
                // With an empty value no cell is made, leftCells stays empty, and no code is
                // added.
                if (!TextUtils.isEmpty(value)) {
                    addCell(value);
                }
                // Only the first resolved line is used. For example, a value {items.sku} with
                // three items encodes only the first sku.
                if (leftCells.size() == 1 && !leftCells.get(0).lines.isEmpty()) {
                    text = leftCells.get(0).lines.get(0);
                }
                // Subtypes 2, 3 and 4 give a QR code, subtype 1 gives a CODE_128 barcode, and
                // other subtypes add nothing.
                if (subType == 4 || subType == 3 || subType == 2) {
                    if (!TextUtils.isEmpty(text)) {
                        if (mode != 10001) {
                            mode = 10001;
                            pageIndex++;
                        }
                        QrCodeBitmap qrCodeBitmap = new QrCodeBitmap();
                        qrCodeBitmap.setContent(text);
                        // A page's list is reused while the kind stays the same, so consecutive
                        // codes share one list and text and codes never mix in one list.
                        if (pages.containsKey(pageIndex)) {
                            ((List<QrCodeBitmap>) pages.get(pageIndex)).add(qrCodeBitmap);
                        } else {
                            textItems = new ArrayList<>();
                            textItems.add(qrCodeBitmap);
                            pages.put(pageIndex, textItems);
                        }
                    }
                } else if (subType == 1) {
                    if (!TextUtils.isEmpty(text)) {
                        if (mode != 10002) {
                            mode = 10002;
                            pageIndex++;
                        }
                        QrCodeBitmap barcode = new QrCodeBitmap(BarcodeFormat.CODE_128, 350, 80);
                        barcode.setContent(text);
                        if (pages.containsKey(pageIndex)) {
                            ((List<QrCodeBitmap>) pages.get(pageIndex)).add(barcode);
                        } else {
                            textItems = new ArrayList<>();
                            textItems.add(barcode);
                            pages.put(pageIndex, textItems);
                        }
                    }
                }
                clearCells();
            } else if (type == 0) {
                if (mode != 10000) {
                    mode = 10000;
                    pageIndex++;
                }
                // The largest line count of any cell; for example, 3 when one field references a
                // three-item list.
                int cellLen = layoutFields(row);
                // Padding only lengthens the right cells' line lists, so it has to run before
                // flushLine pops lines from them.
                padCells(cellLen);
                // Cells 1-4 and 5-8 share each printed line.
                List<PrintCell> cells = new ArrayList<>(leftCells);
                cells.addAll(rightCells);
                // Each right bound comes from the next cell's left edge, so fields are expected in
                // increasing offset order, with left cells before right cells.
                assignCellWidths(cells);
                // Runs once per resolved line; each flushLine pops one line from every cell.
                for (int i = 0; i < cellLen; i++) {
                    flushLine(cells);
                }
                // Cells are dropped after each row, so leftover lines do not carry over to the
                // next row.
                clearCells();
            }

        }

    }

    protected void clearCells() {
        leftCells.clear();
        rightCells.clear();
    }

    /**
     * Makes one cell with no field and no position, used only for type 2 rows; its field stays
     * null, so it must never reach flushLine.
     */
    protected void addCell(String value) {
        PrintCell cell = new PrintCell();
        leftCells.add(cell);
        fillCell(cell, value);
    }

    /**
     * Creates a cell for each field with index 1-8 at offset percent of the column width: offset
     * 50 with width 32 gives left 16. Returns the largest line count among the new cells, or 0 if
     * none was made.
     */
    protected int layoutFields(PrintRow row) {
        int lines = 0;
        for (PrintField field : row.getFields()) {
            int index = field.getIndex();
            if (index >= 1 && index <= 8) {
                PrintCell cell = new PrintCell();
                cell.field = field;
                cell.left = columnWidth * field.getOffset() / 100;
                if (index >= 5) {
                    rightCells.add(cell);
                } else {
                    leftCells.add(cell);
                }
                fillCell(cell, field.getValue());
                lines = cell.lines.size() > lines ? cell.lines.size() : lines;
            }
        }
        return lines;
    }

    /**
     * Expands value into cell.lines, one line per index up to the widest segment. Literals repeat
     * on every line, plain references appear on the first line only, and list references add
     * element i to line i. For example, "- {items.name}" with two items gives two lines, each
     * starting with "- ". value must not be null, because Pattern.matcher rejects null.
     */
    protected void fillCell(PrintCell cell, String value) {
        PrintSegment seg;
        Matcher placeMatcher = placeholderPattern.matcher(value);
        int fromIndex = 0;
        int length = value.length();
        int cellLen = 0;
        // 引用权重，用于判断一行是否全为空值
        int refCount = 0;
        int start = 0;
        int end = 0;

        while (placeMatcher.find()) {
            start = placeMatcher.start();
            end = placeMatcher.end();
            if (start > fromIndex) {
                String literal = value.substring(fromIndex, start);
                addRawSegment(literal);
                // A literal on its own still yields one line.
                if (cellLen < 1) {
                    cellLen = 1;
                }
            }

            // Strips the braces. Text after the first dot is the key, so {a.b.c} looks up key
            // "b.c" in entry a.
            String refKey = value.substring(start + 1, end - 1);
            int dotIndex = refKey.indexOf('.');
            if (dotIndex < 0) {
                seg = resolveValue(refKey, null);
                // A dotless reference marks the cell incomplete; if this is a right cell, padCells
                // then pads none of the right cells.
                cell.complete = false;
                refCount++;
            } else {
                String refId = refKey.substring(0, dotIndex);
                seg = resolveValue(refId,
                        refKey.substring(dotIndex + 1));
                // When any dotted reference resolves to a list, refCount exceeds the number of
                // references on the line. The all-empty rule below then never applies, and the
                // line is judged only by its trimmed text.
                refCount += (seg.values != null) ? 10 : 1;
            }

            // The cell gets as many lines as its longest list; a reference that set neither text
            // nor values adds none.
            int segCellLen = segmentWidth(seg);
            cellLen = segCellLen > cellLen ? segCellLen : cellLen;
            fromIndex = end;
        }

        if (fromIndex < length) {
            String tail = value.substring(fromIndex, length);
            addRawSegment(tail);
            if (cellLen < 1) {
                cellLen = 1;
            }
        }

        StringBuilder line = new StringBuilder();
        int emptyLines = 0;

        for (int i = 0; i < cellLen; i++) {
            int emptyCells = 0;
            for (PrintSegment s : segments) {
                String text;
                if (s.literal) {
                    line.append(s.text);
                } else if (s.text != null) {
                    // Scalar values print on the first line only, so later lines keep just the
                    // literals and the list elements.
                    if (i == 0) {
                        if (s.text.isEmpty()) {
                            emptyCells++;
                        }
                        line.append(s.text);
                    }
                } else if (s.values != null) {
                    if (i < s.values.size()) {
                        Object segVal = s.values.get(i);
                        text = emptyText;
                        if (segVal instanceof String) {
                            text = (String) segVal;
                        } else if (segVal instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) segVal;
                            if (s.key != null) {
                                Object kv = map.get(s.key);
                                if (kv instanceof String) {
                                    text = (String) kv;
                                }
                            }
                        }
                        line.append(text);
                        if (text.isEmpty()) {
                            emptyCells++;
                        }
                    } else {
                        // A list shorter than cellLen gives emptyText on the lines past its end.
                        text = emptyText;
                        line.append(text);
                        if (text.isEmpty()) {
                            emptyCells++;
                        }
                    }
                }

            }

            String fragment = line.toString();
            // A line whose references are all empty is blanked even if it has literal text. For
            // example, with an empty phone, "Tel: {phone}" gives refCount 1 and emptyCells 1, so
            // the line is "" and not "Tel: ".
            if (refCount > 0 && refCount == emptyCells) {
                cell.lines.add("");
                emptyLines++;
            } else if (!fragment.trim().isEmpty()) {
                cell.lines.add(fragment);
            } else {
                // Lines holding only whitespace are stored as "" as well.
                cell.lines.add("");
                emptyLines++;
            }

            line.delete(0, line.length());
        }

        // wrapped means every line came out blank; flushLine skips a row only when all of its
        // cells are wrapped.
        cell.wrapped = cellLen == emptyLines;
        // segments is shared between cells, so it must be cleared before the next cell is filled.
        segments.clear();
    }

    /**
     * A list counts its size, a scalar counts 1, and a reference that set neither text nor values
     * counts 0.
     */
    protected int segmentWidth(PrintSegment seg) {
        return seg.values != null ? seg.values.size() : (seg.text == null ? 0 : 1);
    }

    /**
     * Builds a reference segment and appends it to segments. Without a key, a String becomes text
     * and a List becomes values. With a key, a Map gives its entry as text, and a List is kept
     * together with the key for lookup in each element. A missing value or any other type, such as
     * a number, gives emptyText. The exception is a keyed reference to a value that is neither Map
     * nor List, which leaves text and values both null.
     */
    protected PrintSegment resolveValue(String refId, String refKey) {
        PrintSegment seg = new PrintSegment();
        seg.literal = false;
        if (refId == null) {
            seg.text = emptyText;
        } else if (refKey == null) {
            Object v = values.get(refId);
            if (v == null) {
                seg.text = emptyText;
            } else {
                if (v instanceof String) {
                    seg.text = (String) v;
                } else if (v instanceof List) {
                    seg.values = (List) v;
                } else {
                    seg.text = emptyText;
                }
            }
        } else {
            Object v = values.get(refId);
            if (v == null) {
                seg.text = emptyText;
            } else {
                if (v instanceof Map<?, ?>) {
                    Map<String, Object> map = (Map<String, Object>) v;
                    // A non-String entry resolves to emptyText, as in the list branch.
                    Object kv = map.get(refKey);
                    seg.text = kv instanceof String ? (String) kv : emptyText;
                } else if (v instanceof List<?>) {
                    seg.key = refKey;
                    seg.values = (List<Object>) v;
                }
            }
        }

        segments.add(seg);
        return seg;
    }

    /**
     * Pads only when every right cell is complete, meaning none used a dotless reference. Each
     * right cell that has at least one line is then extended to maxLines by repeating its first
     * line; a one-line cell with maxLines 3 prints its line three times. Left cells are never
     * padded, so a shorter left cell gets defaultText on its later lines.
     */
    protected void padCells(int maxLines) {
        boolean needPadding = true;
        Iterator<PrintCell> iterator = rightCells.iterator();

        while (iterator.hasNext()) {
            PrintCell cell = iterator.next();
            if (!cell.complete) {
                needPadding = false;
                break;
            }
        }

        if (needPadding && rightCells.size() > 0) {
            for (PrintCell cell : rightCells) {
                int cellLines = cell.lines.size();
                if (cellLines > 0) {
                    String lastLine = cell.lines.get(0);

                    while (cellLines < maxLines) {
                        cell.lines.add(lastLine);
                        ++cellLines;
                    }
                }
            }
        }

    }

    /**
     * Prints one resolved line of every cell. It pops each cell's next line, wraps it to the cell
     * width, then emits one PrintItemObj per wrapped sub-line on the current page. Nothing is
     * printed when every cell is wrapped, and a line that is empty in all cells gives zero
     * sub-lines. cells must be non-empty field cells.
     */
    protected void flushLine(List<PrintCell> cells) {
        if (cells.size() > 0) {
            int maxLines = 0;
            // Line spacing is taken from the first cell's field only.
            int lineSpace = cells.get(0).field.getLineSpace();

            boolean wrapped = true;
            for (PrintCell cell : cells) {
                if (!cell.wrapped) {
                    wrapped = false;
                }
                int cellLines = wrapCell(cell, cell.takeText());
                maxLines = cellLines > maxLines ? cellLines : maxLines;
            }

            if (wrapped) {
                return;
            }

            // firstLine is cleared while the first cell of the first sub-line is handled, so the
            // font size of every item from this call comes from the first cell's factors.
            boolean firstLine = true;
            int fontSize = 16;
            for (int i = 0; i < maxLines; i++) {
                lineHeight = 0;
                for (PrintCell cell : cells) {
                    String fragment;
                    if (firstLine) {
                        fontSize = fontSizeFor(cell.field.widthFactor, cell.field.heightFactor);
                    }
                    if (cell.wrapped) {
                        firstLine = false;
                        continue;
                    }

                    fragment = cell.takeFragment();
                    if (fragment == null) {
                        firstLine = false;
                        continue;
                    }

                    int fieldHeight = cell.field.getHeightFactor();
                    lineHeight = fieldHeight > lineHeight ? fieldHeight : lineHeight;
                    int posX = cell.left;
                    // Alignment applies only to a cell's last fragment. For example, with left 16,
                    // right 32 and a fragment 5 wide, alignment 2 starts the fragment at 27 and
                    // any other nonzero alignment starts it at 21. Text as wide as the cell stays
                    // at the left edge.
                    if (cell.pending.size() == 0) {
                        int availWidth = cell.right - cell.left;
                        int align = cell.field.getAlignment();
                        if (align != 0) {
                            int txtWidth = measureText(fragment, cell.field.getWidthFactor());
                            if (availWidth > txtWidth) {
                                if (align == 2) {
                                    posX += availWidth - txtWidth;
                                } else {
                                    posX += (availWidth - txtWidth) / 2;
                                }
                            }
                        }
                    }

                    // The column is divided by the width factor; a factor of 0 counts as 1.
                    int alignOffset = posX / Math.max(1, cell.field.getWidthFactor());
                    // Spaces are added only to move forward; if earlier text has already passed
                    // this column, the fragment follows that text directly.
                    alignColumn(alignOffset);
                    writeGbk(fragment);
                    advanceCursor(fragment, cell.field.getWidthFactor());
                    firstLine = false;
                }

                // The line is taken before lineFeed, so its ESC 3 bytes stay out of the text.
                byte[] data = buffer.toBytes();
                lineFeed(lineSpace);
                try {
                    // Each sub-line becomes its own item, added to the current page's list or to a
                    // new list for that page.
                    String text = new String(data, "GBK");
                    PrintItemObj newObj = new PrintItemObj(text, fontSize);
                    if (pages.containsKey(pageIndex)) {
                        ((List<PrintItemObj>) pages.get(pageIndex)).add(newObj);
                    } else {
                        printItems = new ArrayList<>();
                        printItems.add(newObj);
                        pages.put(pageIndex, printItems);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                buffer.reset();
            }
        }
    }

    /**
     * Adds at most one text item per separator row. Style 5 adds a single space, styles 0 and 6
     * add nothing, and any other style adds 16 copies of a character picked by the style: styles
     * 1, 2 and 3 each have their own character, and the rest share a default.
     */
    protected void addSeparator(int styleIndex, int lineSpace) {
        lineHeight = 1;
        if (styleIndex == 5) {
            addTextItem(" ", lineSpace);
        } else if (styleIndex != 0 && styleIndex != 6) {
            int separator = 65290;
            if (styleIndex == 1) {
                separator = 8212;
            } else if (styleIndex == 2) {
                separator = 65309;
            } else if (styleIndex == 3) {
                separator = 65283;
            }
            addTextItem(repeatChar((char) separator, 16),
                    lineSpace);
        }
    }

    protected void advanceCursor(String value, int widthFactor) {
        cursorX += measureText(value, widthFactor);
    }

    /**
     * Counts above 128 are cut to 128; the char buffer is reused, but each call returns a new
     * String.
     */
    protected String repeatChar(char ch, int count) {
        if (count > charBuf.length) {
            count = charBuf.length;
        }

        for (int i = 0; i < count; ++i) {
            charBuf[i] = ch;
        }

        return new String(charBuf, 0, count);
    }

    protected void addRawSegment(String text) {
        PrintSegment seg = new PrintSegment();
        seg.literal = true;
        seg.text = text;
        segments.add(seg);
    }

    /**
     * Characters above U+00FF take two columns and all others take one, each multiplied by
     * widthFactor: "A价" at factor 2 measures 2 + 4 = 6.
     */
    protected int measureText(String text, int widthFactor) {
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            width += c >> 8 > 0 ? 2 * widthFactor : widthFactor;
        }
        return width;
    }

    /**
     * Sets each cell's right bound to one gap before the next cell's left edge, and the last
     * cell's right bound to columnWidth minus rightPadding. Cells at 0 and 16 with gap 1 get right
     * bounds 15 and 32. A cell whose next cell starts left of it gets a negative width, and
     * wrapCell then takes one character per fragment.
     */
    protected void assignCellWidths(List<PrintCell> cells) {
        int size = cells.size();
        PrintCell cell;
        for (int i = 0; i < size; i++) {
            cell = cells.get(i);
            PrintCell nextCell = null;
            if (i + 1 < size) {
                nextCell = cells.get(i + 1);
            }
            cell.right = nextCell == null ? columnWidth - rightPadding : nextCell.left - gap;
        }
    }

    /**
     * Splits value greedily into fragments that fit between left and right, appends them to
     * pending, and returns the pending count. With width 5 and factor 1, "ABCDEFG" gives only
     * "ABCDE" under wrapMode 0 and gives "ABCDE" and "FG" otherwise. An empty value adds nothing.
     */
    protected int wrapCell(PrintCell cell, String value) {
        int widthFactor = cell.field.getWidthFactor();
        int wrapMode = cell.field.getWrapMode();
        int availWidth = cell.right - cell.left;
        int numOfChars = value.length();

        int i = 0;
        int cursor = 0;
        int txtWidth = 0;
        while (i < numOfChars) {
            char c = value.charAt(i);
            int charWidth = (c >> 8 > 0 ? 2 : 1) * widthFactor;
            if (txtWidth + charWidth <= availWidth) {
                i++;
                txtWidth += charWidth;
                continue;
            }

            // A character wider than the whole cell is still taken on its own, so the loop always
            // advances.
            if (i == cursor) {
                i++;
            }

            String fragment = value.substring(cursor, i);
            cell.pending.add(fragment);
            if (wrapMode == 0) {
                cursor = i;
                break;
            }

            // The character that did not fit is not consumed; the next pass measures it again from
            // zero width.
            txtWidth = 0;
            cursor = i;
        }

        if (i > cursor) {
            String fragment = value.substring(cursor, i);
            cell.pending.add(fragment);
        }

        return cell.pending.size();
    }

    /**
     * Resets the cursor for the next line. setMode writes a spacing command only when lineSpace
     * differs from the last spacing it recorded.
     */
    protected void lineFeed(int lineSpace) {
        setMode(lineSpace);
        cursorX = 0;
    }

    protected void setMode(int mode) {
        if (fontMode != mode) {
            fontMode = mode;
            sendMode(mode);
        }

    }

    protected void sendMode(int mode) {
        // ESC 3 n, the ESC/POS command that sets line spacing to n dots.
        buffer.writeCommand(0x1B, 0x33, mode);
    }

    /**
     * Adds a text item with font size 8 and the flag true to the current page's list, or to a new
     * list for that page.
     */
    protected void addTextItem(String value, int lineSpace) {
        PrintItemObj newObj = new PrintItemObj(value, 8, true);
        if (pages.containsKey(pageIndex)) {
            ((List<PrintItemObj>) pages.get(pageIndex)).add(newObj);
        } else {
            printItems = new ArrayList<>();
            printItems.add(newObj);
            pages.put(pageIndex, printItems);
        }
    }

    /**
     * 1x1 factors give 8, 2x2 give 24, and every other pair, including 1x2, gives 16.
     */
    protected int fontSizeFor(int widthFactor, int heightFactor) {
        int fontSize = 16;
        if (widthFactor == 1 && heightFactor == 1) {
            fontSize = 8;
        } else if (widthFactor == 1 && heightFactor == 2) {
            fontSize = 16;
        } else if (widthFactor == 2 && heightFactor == 2) {
            fontSize = 24;
        }
        return fontSize;
    }

    protected void alignColumn(int column) {
        if (column > cursorX) {
            writeChar(' ', column - cursorX);
            cursorX = column;
        }
    }

    protected void writeChar(char c, int n) {
        buffer.writeRepeat(c, n);
    }

    /**
     * Encoding errors are swallowed, so a fragment that fails to encode is left out of the line.
     */
    protected void writeGbk(String text) {
        try {
            byte[] data = text.getBytes("GBK");
            buffer.write(data);
        } catch (Exception e) {
        }
    }

    /**
     * Growable byte buffer for one output line; length counts the bytes in use, and reset keeps
     * the storage for reuse.
     */
    protected static class PrintBuffer {
        protected byte[] data;
        protected int length;

        public PrintBuffer() {
            this.length = 0;
            this.data = new byte[4096];
        }

        public void reset() {
            this.length = 0;
        }

        public byte[] toBytes() {
            byte[] dest = new byte[this.length];
            System.arraycopy(this.data, 0, dest, 0, this.length);
            return dest;
        }

        /**
         * Stores only the low byte of ch, which is enough for the space that alignColumn writes.
         */
        public int writeRepeat(char ch, int n) {
            this.ensureCapacity(n);
            byte c = (byte) ch;
            for (int i = 0; i < n; i++) {
                this.data[this.length] = c;
                this.length++;
            }
            return n;
        }

        public int writeCommand(int b1, int b2, int b3) {
            this.ensureCapacity(3);
            this.data[this.length] = (byte) b1;
            this.length++;
            this.data[this.length] = (byte) b2;
            this.length++;
            this.data[this.length] = (byte) b3;
            this.length++;
            return 3;
        }

        public int write(byte[] src) {
            this.ensureCapacity(src.length);
            System.arraycopy(src, 0, this.data, this.length, src.length);
            this.length += src.length;
            return src.length;
        }

        /**
         * Grows to the smallest multiple of 4096 that holds the new bytes: length 4000 plus 200
         * more needs 4200, so the buffer grows to 8192.
         */
        protected void ensureCapacity(int size) {
            size += length;
            int cap = size / 4096 * 4096;
            if (size > cap) {
                cap += 4096;
            }

            if (size > this.data.length) {
                byte[] tmp = new byte[cap];
                System.arraycopy(this.data, 0, tmp, 0, this.length);
                this.data = tmp;
            }

        }
    }

    /**
     * One piece of a cell template: a literal, a scalar reference held in text, or a list
     * reference held in values, with key set when each element is a Map to look in.
     */
    protected static class PrintSegment {
        public boolean literal = true;
        public String text = null;
        public String key = null;
        public List<Object> values = null;
    }

    /**
     * Non-static so that takeText can read the formatter's defaultText. lines holds the resolved
     * lines that flushLine pops one at a time, and pending holds the wrapped fragments of the line
     * being printed.
     */
    protected class PrintCell {
        public PrintField field;
        /**
         * left and right stay -1 until layoutFields and assignCellWidths set them.
         */
        public int left = -1;
        public int right = -1;
        public List<String> lines = new ArrayList<>();
        public List<String> pending = new ArrayList<>();
        /**
         * complete turns false once the cell uses a dotless reference; wrapped is true when every
         * resolved line is blank.
         */
        public boolean complete = true;
        public boolean wrapped = false;

        public PrintCell() {
        }

        public String takeText() {
            String text = defaultText;
            if (this.lines.size() > 0) {
                text = this.lines.get(0);
                this.lines.remove(0);
            }
            return text;
        }

        public String takeFragment() {
            String fragment = null;
            if (this.pending.size() > 0) {
                fragment = this.pending.get(0);
                this.pending.remove(0);
            }
            return fragment;
        }
    }
}
