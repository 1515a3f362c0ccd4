package com.ixrilia.zc;

/**
 * Adapter of protocol's CONFIGURATION data holder.
 */
public class Configuration {
    private int buttonCount;
    private int[] button2gameAction;
    private String[] button2label;

    private int firmwareVersionMajor;
    private int firmwareVersionMinor;
    private int firmwareVersionRevision;

    private int joystickBitsPerSample;
    private int minJoystickValue;
    private int maxJoystickValue;
    private int joystickCount;

    private int maximumBatteryLevel;

    private int minimumBatteryLevel;

    private int modelId;

    private String modelName;

    private int platformId;

    private int protocolVersionMajor;

    private int protocolVersionMinor;

    private int protocolVersionRevision;

    private int warningBatteryLevel;

    /**
     * Filled in by the package through its setters; callers only read it.
     */
    Configuration() {
    }

    /**
     * Largest signed value for the sample width, e.g. 8 bits gives 127.
     */
    private int getMaxValue(int bitsPerSample) {
        return pow(2, bitsPerSample - 1) - 1;
    }

    /**
     * Smallest signed value for the sample width, e.g. 8 bits gives -128.
     */
    private int getMinValue(int bitsPerSample) {
        return -pow(2, bitsPerSample - 1);
    }

    /**
     * An exponent of 1 or less returns base, not 1. Overflow wraps, yet the derived ranges still
     * come out right for 2 to 32 bits: 32 bits gives Integer.MIN_VALUE to Integer.MAX_VALUE.
     */
    private static int pow(int base, int exponent) {
        int res = base;
        for (int i = 1; i < exponent; i++) {
            res *= base;
        }
        return res;
    }

    /**
     * <p>Returns maximum number of buttons supported by connected game controller.</p>
     *
     * @return maximum number of buttons supported by connected game controller
     */
    public int getButtonCount() {
        return buttonCount;
    }

    /**
     * <p>Retrieves game action value mapped to <code>button</code>.</p>
     *
     * @param button - logic number assigned to corresponding button
     *
     * @return game action mapped to <code>button</code>
     */
    public int getButtonGameAction(int button) {
        // button must be 0 to getButtonCount() - 1, or the array access throws.
        return button2gameAction[button];
    }

    /**
     * <p>Returns button's text label. Empty string may be returned.</p>
     *
     * <p><code>button</code> is a logic number linked with text label and assigned to a
     * corresponding button. It is an integer starting from 0 to maximum number of buttons (see
     * <code>getButtonCount()</code> for details).</p>
     *
     * <p>The same logic number is used across the library API to refer to particular buttons.</p>
     *
     * @param button - logic number assigned to corresponding button
     *
     * @return button's text label
     *
     * @see #getButtonCount
     */
    public String getButtonLabel(int button) {
        // Same index range as getButtonGameAction, 0 to getButtonCount() - 1.
        return button2label[button];
    }

    public int getFirmwareVersionMajor() {
        return firmwareVersionMajor;
    }

    public int getFirmwareVersionMinor() {
        return firmwareVersionMinor;
    }

    public int getFirmwareVersionRevision() {
        return firmwareVersionRevision;
    }

    int getJoystickBitsPerSample() {
        return joystickBitsPerSample;
    }

    public int getJoystickCount() {
        return joystickCount;
    }

    int getMaxJoystickValue() {
        return maxJoystickValue;
    }

    public int getMaximumBatteryLevel() {
        return maximumBatteryLevel;
    }

    int getMinJoystickValue() {
        return minJoystickValue;
    }

    public int getMinimumBatteryLevel() {
        return minimumBatteryLevel;
    }

    public int getModelId() {
        return modelId;
    }

    public String getModelName() {
        return modelName;
    }

    public int getPlatformId() {
        return platformId;
    }

    public int getProtocolVersionMajor() {
        return protocolVersionMajor;
    }

    public int getProtocolVersionMinor() {
        return protocolVersionMinor;
    }

    public int getProtocolVersionRevision() {
        return protocolVersionRevision;
    }

    public int getWarningBatteryLevel() {
        return warningBatteryLevel;
    }

    boolean isValid() {
        // Sample width must be positive when any joystick is present. With no joysticks it is
        // always valid.
        return joystickCount <= 0 || joystickBitsPerSample > 0;
    }

    void setButtonCount(int buttonCount) {
        this.buttonCount = buttonCount;
        // A positive count replaces both arrays and drops earlier labels and actions. Zero or less
        // keeps the old arrays, which are null on a new object.
        if (buttonCount > 0) {
            this.button2label = new String[buttonCount];
            this.button2gameAction = new int[buttonCount];
        }
    }

    void setButtonGameAction(int button, int gameAction) {
        button2gameAction[button] = gameAction;
    }

    void setButtonLabel(int button, String label) {
        button2label[button] = label;
    }

    void setFirmwareVersionMajor(int firmwareVersionMajor) {
        this.firmwareVersionMajor = firmwareVersionMajor;
    }

    void setFirmwareVersionMinor(int firmwareVersionMinor) {
        this.firmwareVersionMinor = firmwareVersionMinor;
    }

    void setFirmwareVersionRevision(int firmwareVersionRevision) {
        this.firmwareVersionRevision = firmwareVersionRevision;
    }

    /**
     * The joystick range is derived here, so the bit width must be set before min or max is read.
     */
    void setJoystickBitsPerSample(int joystickBitsPerSample) {
        this.joystickBitsPerSample = joystickBitsPerSample;
        this.minJoystickValue = getMinValue(joystickBitsPerSample);
        this.maxJoystickValue = getMaxValue(joystickBitsPerSample);
    }

    void setJoystickCount(int joystickCount) {
        this.joystickCount = joystickCount;
    }

    void setMaximumBatteryLevel(int maximumBatteryLevel) {
        this.maximumBatteryLevel = maximumBatteryLevel;
    }

    void setMinimumBatteryLevel(int minimumBatteryLevel) {
        this.minimumBatteryLevel = minimumBatteryLevel;
    }

    void setModelId(int modelId) {
        this.modelId = modelId;
    }

    void setModelName(String modelName) {
        this.modelName = modelName;
    }

    void setPlatformId(int platformId) {
        this.platformId = platformId;
    }

    void setProtocolVersionMajor(int protocolVersionMajor) {
        this.protocolVersionMajor = protocolVersionMajor;
    }

    void setProtocolVersionMinor(int protocolVersionMinor) {
        this.protocolVersionMinor = protocolVersionMinor;
    }

    void setProtocolVersionRevision(int protocolVersionRevision) {
        this.protocolVersionRevision = protocolVersionRevision;
    }

    void setWarningBatteryLevel(int warningBatteryLevel) {
        this.warningBatteryLevel = warningBatteryLevel;
    }
}
