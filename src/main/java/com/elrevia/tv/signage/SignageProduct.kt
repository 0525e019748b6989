package com.elrevia.tv.signage

/** A product shown on a signage block. */
data class SignageProduct(
    val id: String,
    val name: String,
    val brand: String,
    val imageUrl: String,
    val price: String,
    val shops: List<String>,
)
