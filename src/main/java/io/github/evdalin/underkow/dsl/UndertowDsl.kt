/*
 * Marks DSL builder types, so Kotlin stops nested blocks from implicitly calling outer receivers.
 */
package io.github.evdalin.underkow.dsl

@DslMarker
annotation class UndertowDsl
