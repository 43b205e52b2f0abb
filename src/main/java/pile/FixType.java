package pile;

/**
 * Says which value a correction applies to: pile length or wave speed.
 */
public enum FixType {
    // 桩长修正类型
    PILE_LENGTH_FIX,

    // 波速值修正类型
    WAVE_SPEED_FIX
}
