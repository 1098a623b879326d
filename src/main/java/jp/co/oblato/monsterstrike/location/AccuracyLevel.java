package jp.co.oblato.monsterstrike.location;

/**
 * Requested accuracy. AUTO becomes HIGH or MIDDLE by the helper's highAccuracy setting.
 */
public enum AccuracyLevel {
    HIGH,
    MIDDLE,
    LOW,
    AUTO,
}
