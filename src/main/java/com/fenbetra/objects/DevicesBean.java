package com.fenbetra.objects;

/**
 * A reader technology and its explanation, as listed by the device list.
 */
public class DevicesBean {
    private String tech;
    private String explanation;

    public DevicesBean(String tech, String explanation) {
        this.tech = tech;
        this.explanation = explanation;
    }

    public String getTech() {
        return tech;
    }

    public String getExplanation() {
        return explanation;
    }
}
