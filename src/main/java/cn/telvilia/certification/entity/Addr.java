/*
 * Plain bean with no logic: every field starts null or 0 until set.
 */
package cn.telvilia.certification.entity;

/**
 * One row of the address tree: a province (level 1, no parent), a city (level 2, parent is the
 * province code) or a county (level 3, parent is the province code followed by the city code).
 * Each code is two characters. FinalDb stores and reads it by field name.
 */
public class Addr {
    private String code;
    private String name;
    /**
     * Has a setter but no getter, so code in this document can only read code and name back;
     * parent and level are filled and used through the fields.
     */
    private String parent;
    private int level;

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
