/*
 * Gson target for a JSON list: items plus the total_pages count.
 */
package br.com.qualerio.progress.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListApi<T> {
	@SerializedName("total_pages")
	public int totalPages;
	public List<T> items;

}
