package com.garledor.weldania

/**
 * Plain per-layer settings; every field is var so a layer is edited in place rather than copied.
 */
data class Layer (
    var color: String = "#FFFFFF",  // 图层颜色
    var colorDiffValue : Float = 5f,  //颜色容差
    var drawWidthValue : Float = 10f,  //画笔宽度
    var clearWidthValue : Float = 10f,  //橡皮擦宽度
    var selected : Boolean = false,  //是否选中
    var enable : Boolean = true //是否可用
)
