/*
 * A table cell holding a typed value plus a map of optional display properties (colours, font,
 * comment, style flags), read and written through typed Key constants. The generic get and put
 * delegate to the given Key, and the named getters and setters are thin wrappers over them, so
 * every style property lives in one map that equality and cloning treat as a whole.
 * DataGridIterator wraps each grid value in a Cell whose property map starts empty.
 */
package com.lanvalix.cust.util;

import com.lanvalix.cust.util.strings.StringExpression;
import com.lanvalix.cust.util.strings.StringLiteral;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class Cell<T> {
    /**
     * Shared keys used by the named accessors; each pairs a property name with the Java type its
     * value must have.
     */
    public static Key<Color> KEY_BACKGROUND = new Key<Color>("background", Color.class);
    public static Key<Color> KEY_FOREGROUND = new Key<Color>("foreground", Color.class);
    public static Key<StringExpression> KEY_COMMENT = new Key<StringExpression>("comment", StringExpression.class);
    public static Key<String> KEY_FONT_NAME = new Key<String>("font-name", String.class);
    public static Key<Boolean> KEY_BOLD = new Key<Boolean>("font-bold", Boolean.class);
    public static Key<Boolean> KEY_ITALIC = new Key<Boolean>("font-italic", Boolean.class);
    public static Key<Boolean> KEY_STRIKE_THROUGH = new Key<Boolean>("font-strikethrough", Boolean.class);

    protected T value;
    /**
     * Holds every style property; a cell built from a value alone starts with no entries, and the
     * flag getters read a missing entry as false.
     */
    protected Map<String, Object> properties = new HashMap<>();

    public Cell(T value) {
        this.value = value;
    }

    @Override
    public int hashCode() {
        // Hashes the value only; since equals also requires equal values, equal cells still share
        // a hash, while cells differing only in style collide.
        if (value == null) {
            return 0;
        }
        return value.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Any Cell matches regardless of its type argument; cells are equal only when both values
        // match (nulls included, via Objects.equals) and the whole property maps are equal.
        if (!(obj instanceof Cell)) {
            return false;
        }
        Cell other = (Cell) obj;
        if (!Objects.equals(value, other.value)) {
            return false;
        }
        if (!properties.equals(other.properties)) {
            return false;
        }
        return true;
    }

    @Override
    public Cell<T> clone() throws CloneNotSupportedException {
        // Builds a new Cell instead of calling super.clone, so no exception is raised here; the
        // new map receives the same entries, with the property objects shared rather than copied.
        Cell clone = new Cell<T>(value);
        clone.properties.putAll(properties);
        return clone;
    }

    public Cell(T value, Color background, Color foreground,
            boolean isBold, boolean isItalic, boolean isStrikeThrough,
            String fontName, String comment) {
        // Each flag is stored as an explicit Boolean even when false, and a null comment string is
        // passed on as null rather than wrapped.
        this(value);
        setBackground(background);
        setForeground(foreground);
        setBold(isBold);
        setItalic(isItalic);
        setStrikeThrough(isStrikeThrough);
        setComment(comment);
        setFontName(fontName);
    }

    public <S> S get(Key<S> key) {
        return key.get(properties);
    }

    public <S> void put(Key<S> key, S property) {
        key.put(properties, property);
    }

    public Color getBackground() {
        return get(KEY_BACKGROUND);
    }

    public Color getForeground() {
        return get(KEY_FOREGROUND);
    }

    public StringExpression getComment() {
        return get(KEY_COMMENT);
    }

    public String getFontName() {
        return get(KEY_FONT_NAME);
    }

    public T getValue() {
        return value;
    }

    public boolean isBold() {
        Boolean flag = get(KEY_BOLD);
        // A missing entry counts as not bold; italic and strike-through default the same way.
        if (flag == null) {
            flag = Boolean.FALSE;
        }
        return flag.booleanValue();
    }

    public boolean isItalic() {
        Boolean flag = get(KEY_ITALIC);
        if (flag == null) {
            flag = Boolean.FALSE;
        }
        return flag.booleanValue();
    }

    public void setBold(boolean isBold) {
        put(KEY_BOLD, Boolean.valueOf(isBold));
    }

    public void setBackground(Color cellBackground) {
        put(KEY_BACKGROUND, cellBackground);
    }

    public void setForeground(Color cellForeground) {
        put(KEY_FOREGROUND, cellForeground);
    }

    public void setComment(StringExpression comment) {
        put(KEY_COMMENT, comment);
    }

    public void setComment(String comment) {
        // Wraps plain text in a StringLiteral so it fits the StringExpression-typed key; null is
        // passed on unchanged.
        setComment(comment == null ? null : new StringLiteral(comment));
    }

    public void setFontName(String fontName) {
        put(KEY_FONT_NAME, fontName);
    }

    public void setItalic(boolean isItalic) {
        put(KEY_ITALIC, Boolean.valueOf(isItalic));
    }

    public void setValue(T newValue) {
        this.value = newValue;
    }

    @Override
    public String toString() {
        Object valueObject = getValue();
        String text;
        // Null values print as an empty string; StringExpression values go through their
        // toString(int) overload with 2000, other values through plain toString.
        if (valueObject == null) {
            text = "";
        } else if (valueObject instanceof StringExpression) {
            text = ((StringExpression) valueObject).toString(2000);
        } else {
            text = valueObject.toString();
        }
        return text;
    }

    public boolean isStrikeThrough() {
        Boolean flag = get(KEY_STRIKE_THROUGH);
        if (flag == null) {
            flag = Boolean.FALSE;
        }
        return flag.booleanValue();
    }

    public void setStrikeThrough(boolean strikeThrough) {
        put(KEY_STRIKE_THROUGH, Boolean.valueOf(strikeThrough));
    }
}
