/*
 * Quality levels with numeric values 0 to 5, AUTO lowest; ImageQualityManager steps and clamps
 * through these numbers.
 */
package imagetransform;

public enum QualityLevel {
    AUTO(0),
    VERY_LOW(1),
    LOW(2),
    MID(3),
    HIGH(4),
    ULTRA(5);

    private int value = 0;

    private QualityLevel(int value) {
        this.value = value;
    }

    /**
     * Linear scan; any value not listed maps to AUTO.
     */
    public static QualityLevel fromValue(int value) {
        for (QualityLevel l : QualityLevel.values()) {
            if (l.value == value) {
                return l;
            }
        }

        return QualityLevel.AUTO;
    }

    public static QualityLevel fromMaxValue() {
        try {
            return fromValue(getMaxValue());
        } catch (Exception e) {
        }
        return QualityLevel.AUTO;
    }

    /**
     * Scans all constants for the largest value, 5 for ULTRA, which fromMaxValue turns back into
     * ULTRA.
     */
    public static int getMaxValue() {
        int maxValue = 0;

        for (QualityLevel l : QualityLevel.values()) {
            if (maxValue < l.value) {
                maxValue = l.value;
            }
        }

        return maxValue;
    }

    public int getValue() {
        return value;
    }
}
