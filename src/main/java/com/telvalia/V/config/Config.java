/*
 * An empty class that declares no fields, methods or configuration values.
 */
package com.telvalia.V.config;

public class Config {
}
