package com.fenbetra.objects;

/**
 * A check offered for selection: its number, its label ("Check 3"), the section it belongs to
 * and whether it is selected.
 */
public class SelectCheckBean {
    private int checkNum;
    private String checkNumber;
    private String section;
    private boolean selected;

    public int getCheckNum() {
        return checkNum;
    }

    public void setCheckNum(int checkNum) {
        this.checkNum = checkNum;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
