package com.zalvotor.restaurantapp;

/**
 * @enum HttpMethod
 * @brief Supported HTTP methods.
 */
public enum HttpMethod
{
    /**
     * Only POST is used by the polling task here.
     */
    GET, // Method for retrieving data.
    POST, // Method for adding data to a list.
    PUT, // Method for updating data.
    DELETE; // Method for removing data.
}
