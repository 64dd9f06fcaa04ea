package com.brasanix.base.activity.constant;

/**
 * Shared constants of the forum screens; none is needed so far.
 */
public interface MCConstant {
}
