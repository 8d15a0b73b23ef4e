/*
 * Gson target for a create reply: id, with app_id read into idDevice.
 */
package br.com.qualerio.progress.data.model;

import com.google.gson.annotations.SerializedName;

public class ResponseCreateApi {
	public int id;
	@SerializedName("app_id")
	public int idDevice;
}
