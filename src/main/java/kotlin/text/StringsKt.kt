package kotlin.text
