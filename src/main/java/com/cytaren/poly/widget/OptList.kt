package com.cytaren.poly.widget

/**
 * Result list of the repositories, sized up front to the row count.
 */
class OptList<T>(capacity: Int) : ArrayList<T>(capacity)
