package com.miraro.chatbot.model;

/**
 * Held by ElvaServiceController for the host; the SDK itself reads nothing from it.
 */
public class EvaluationInfo {
}
