package app.welrerex.ui

// 막힌 조작을 알리는 통로 — 종류·이름·값.
interface TapBlock { fun hit(kind: String?, name: String?, value: String?) }
