// Stand-in for CrystalRangeSeekbar 1.1 OnRangeSeekbarFinalValueListener (com.crystal.crystalrangeseekbar.interfaces).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarFinalValueListener {
    void finalValue(Number minValue, Number maxValue);
}
