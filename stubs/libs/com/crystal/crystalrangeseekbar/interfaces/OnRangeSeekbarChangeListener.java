// Stand-in for CrystalRangeSeekbar 1.1 OnRangeSeekbarChangeListener (com.crystal.crystalrangeseekbar.interfaces).
package com.crystal.crystalrangeseekbar.interfaces;

public interface OnRangeSeekbarChangeListener {
    void valueChanged(Number minValue, Number maxValue);
}
