/*
 * A point GIS object with an extra icon name. It is written after the base GISObject fields as a
 * two-byte length followed by the name's bytes, and fromBytes reads it back in the same order.
 */
package com.ixvatro.efa.gis;

import com.ixvatro.offline.data.io.DataConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class GISPoint extends GISObject
{

    /**
     * Starts empty so toBytes always has a value to write.
     */
    private String stopBitmapName= "";

    public GISPoint()
    {
        // Name and ID start as empty strings rather than null.
        gisType = GisType.GIS_TYPE_POINT;
        setName("");
        setID("");
    }

    public void setStopBitmapName(String stopName)
    {
        stopBitmapName =stopName;
    }

    public String getStopBitmapName()
    {
        return stopBitmapName;
    }


    /**
     * Reads the base fields first, then a two-byte length, then that many bytes as the icon name.
     * The 8-byte buffer is replaced only when the name is longer.
     */
    @Override
    public void fromBytes(ByteArrayInputStream bytes)
    {
        super.fromBytes(bytes);
        byte[] buffer = new byte[8];
        DataConverter conv = DataConverter.getInstance();

        bytes.read(buffer, 0, 2);
        int idLength = conv.getWORD(buffer, 0);
        if (idLength > buffer.length)
            buffer = new byte[idLength];
        bytes.read(buffer, 0, idLength);
        setStopBitmapName(new String(buffer, 0, idLength));

    }

    @Override
    public void toBytes(ByteArrayOutputStream bytes) throws IOException
    {
        super.toBytes(bytes);
        DataConverter conv = DataConverter.getInstance();
        // getBytes and the String constructor in fromBytes both use the platform default charset,
        // so the length counts bytes, not characters.
        byte[] name = getStopBitmapName().getBytes();
        bytes.write(conv.WORDToBytes(name.length));
        bytes.write(name, 0, name.length);

    }

    @Override
    public String toString()
    {
        String s = "Name:" + getName() + ";ID:" + getID() + ";Coords:" + getCenterCoordX() + "," + getCenterCoordY()
                + "," + getLevel() + ";sortKey:" + getSortKey()+ ";zIndex:" + getzIndex() + ";icon:'"+ getStopBitmapName() + "'";

        // Each attribute is appended as key=value followed by a comma, including the last.
        if (getAttributes() != null && getAttributes().size() > 0)
        {
            s += ";Attributes:";
            for (String key : getAttributes().keySet())
            {
                String val = getAttributes().get(key);
                s += key + "=" + val + ",";
            }
        }
        return s;
    }
}
