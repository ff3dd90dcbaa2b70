/*
 * Builds a notification record from a push-message map or from a database cursor row, and exposes
 * its fields only through getters. The constructor maps the short keys to fields and fills in a
 * missing date or group. It takes the module code from the channel's last dot-separated segment,
 * builds the module image URL from it, parses the date, and hashes the content into an id when
 * none is given. fromCursor renames cursor columns to the same keys, so both sources go through
 * the constructor.
 */
package cl.lanrimex.ing.adi.ucursos.notifications;

import android.database.Cursor;
import android.text.TextUtils;

import cl.lanrimex.ing.adi.ucursos.utilities.DateUtilities;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class UcursosNotification {

	private String id;
	private String canal;
	private String titulo;
	private String url;
	private String descripcion;
	private String strDate;
	private Date date;
	private String codigo;
	private String modulo;
	private String grupo;
	private String autor;
	private String cargo;
	private String image;

	/**
	 * Reads the keys "message_id", "c", "t", "u", "d", "f", "codigo", "autor", "cargo" and "g". It
	 * throws ParseException when the module code is empty or the date does not parse. A missing
	 * "c" leaves canal null, so the substring call throws NullPointerException.
	 */
	public UcursosNotification(Map<String, String> map) throws ParseException {
		this.id = map.get("message_id");
		this.canal = map.get("c");
		this.titulo = map.get("t");
		this.url = map.get("u");
		this.descripcion = map.get("d");
		// Without "f", the current time is formatted with millis and a numeric zone offset, then
		// parsed below like a supplied date.
		this.strDate = (map.get("f") == null) ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(System.currentTimeMillis())) : map.get("f");
		this.codigo = map.get("codigo");
		this.autor = map.get("autor");
		this.cargo = map.get("cargo");
		this.grupo = (map.get("g") == null) ? "GRUPO" : map.get("g");
		// The module is the text after the last dot, so "a.b.foro" gives "foro". With no dot,
		// lastIndexOf is -1 and the whole channel is kept. A trailing dot yields "" and the
		// ParseException below.
		this.modulo = canal.substring(canal.lastIndexOf(".") + 1);
		if (TextUtils.isEmpty(modulo))
			throw new ParseException(canal, 0);
		this.image = "https://campus.example/d/images/servicios/" + modulo + ".png";
		// A strDate that the formatter rejects propagates as ParseException.
		this.date = DateUtilities.ISO_DATE_FORMATTER.parse(strDate);
		if (this.id == null) {
			// Sin id de mensaje se deriva uno a partir del contenido
			String source = String.format("%s.%s.%s.%s.%s", this.canal, this.url, this.autor, this.strDate, this.titulo);
			// If MD5 is unavailable, the exception is swallowed and id stays null.
			try {
				MessageDigest messageDigest = MessageDigest.getInstance("MD5");
				byte[] digest = messageDigest.digest(source.getBytes());
				// Signum 1 reads the digest as non-negative. toString(16) drops leading zeros, so
				// the id can be shorter than 32 hex digits.
				this.id = new BigInteger(1, digest).toString(16);
			} catch (NoSuchAlgorithmException e) {
			}
		}
	}

	//GETTERS
	public String getId() {
		return id;
	}

	public String getCanal() {
		return canal;
	}

	public String getTitulo() {
		return titulo;
	}

	public String getImage() {
		return image;
	}

	public String getUrl() {
		return url;
	}

	public String getModulo() {
		return modulo;
	}

	public String getGrupo() {
		return grupo;
	}

	public String getAutor() {
		return autor;
	}

	public String getCargo() {
		return cargo;
	}

	public String getCodigo() {
		return codigo;
	}

	public String getDescripcion() {
		return descripcion;
	}

	public String getStrDate() {
		return strDate;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		// A null title or channel prints as "null".
		return titulo + " " + canal;
	}

	/**
	 * Maps each column to a constructor key. No "message_id" entry is put, so the id always comes
	 * from the content hash when MD5 is available.
	 */
	public static UcursosNotification fromCursor(Cursor cursor) throws ParseException {
		Map<String, String> map = new HashMap<>();
		map.put("id", cursor.getString(cursor.getColumnIndex("feed_id")));
		map.put("c", cursor.getString(cursor.getColumnIndex("channel")));
		map.put("t", cursor.getString(cursor.getColumnIndex("title")));
		map.put("i", cursor.getString(cursor.getColumnIndex("module_icon_url")));
		map.put("u", cursor.getString(cursor.getColumnIndex("url")));
		map.put("d", cursor.getString(cursor.getColumnIndex("description")));
		map.put("f", cursor.getString(cursor.getColumnIndex("date")));
		map.put("autor", cursor.getString(cursor.getColumnIndex("author_name")));
		map.put("cargo", cursor.getString(cursor.getColumnIndex("author_role_icon_url")));
		map.put("codigo", cursor.getString(cursor.getColumnIndex("code")));
		map.put("m", cursor.getString(cursor.getColumnIndex("module_")));
		map.put("g", cursor.getString(cursor.getColumnIndex("group_")));

		return new UcursosNotification(map);
	}
}
