/*
 * Builds one binary blob element from a shared descriptor and writes it to a file or to a
 * caller-supplied ByteBuffer. The descriptor is loaded from disk by the first instance
 * constructed. setWriteBlobElement selects an element layout by ID and version and gives every
 * field an empty value slot. Callers fill those slots through putFieldValue or putFieldValues. A
 * write method then calls buildBlobElementArray, which sizes the array in a first pass and lays
 * out the bytes in a second. The result is a 12-byte little-endian header, then non-repeated
 * fields, then repeated fields row by row, then any attached file's bytes.
 */
package com.ibm.ts.citi.plugin.hamlet.blobIO;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import town.dataserver.blobdecoder.descriptor.Descriptor;
import town.dataserver.blobdecoder.descriptor.DescriptorElement;
import town.dataserver.blobdecoder.descriptor.DescriptorElementField;
import town.dataserver.blobdecoder.descriptor.MatchListEntry;
import town.dataserver.blobdecoder.descriptor.MatchListValues;

public class BlobElementWriter {
	
	/**
	 * Layout selected by setWriteBlobElement; stays null if no lookup has succeeded.
	 */
	private DescriptorElement descriptorElement = null;
	private LinkedList fieldList = null;
	/**
	 * Field names with spaces replaced by underscores, kept at the same index as fieldList;
	 * name-based lookups search this list.
	 */
	private LinkedList fieldNames = new LinkedList();
	/**
	 * One Vector per field. A non-repeated field uses only index 0, while a repeated field holds
	 * one entry per repetition, with null for gaps.
	 */
	private Vector valuesVector = null;	
	/**
	 * Fields at indexes below this count appear once; fields from this index up to the end of
	 * fieldList form the repeated group.
	 */
	private int nonrepeatedFieldCount = 0;	
	private int beID;
	private int beVersion;
	private byte[] blobElementArray;	
	/**
	 * Array position of the 4-byte slot a type 24 field reserves, filled later by putFileInArray
	 * with the offset of the file data.
	 */
	private int varbinFileTag = 0;
	String attachFileFullname = null;
	private ByteBuffer blobBuffer = null;		
	
	// Descriptor is shared by all BlobElementWriter instances
	private static Descriptor blobDescriptor = null;
		
	/**
	 * Only the first instance constructed reads descFileName, because blobDescriptor is static and
	 * later instances reuse it whatever name they pass.
	 */
	public BlobElementWriter(String descFileName,int beID,int beVersion){
		if (blobDescriptor == null) {
			blobDescriptor = new Descriptor(new File(descFileName));
		}
		setWriteBlobElement(beID, beVersion);
	}
	
	/**
	 * Same as the three-argument constructor, and also keeps writeBuffer for writeToBlob(boolean,
	 * String), which cannot be used without it.
	 */
	public BlobElementWriter(String descFileName,int beID,int beVersion,ByteBuffer writeBuffer){
		if (blobDescriptor == null) {
			blobDescriptor = new Descriptor(new File(descFileName));
		}
		setWriteBlobElement(beID, beVersion);
		blobBuffer = writeBuffer;
	}
	
	
	
    public DescriptorElement getDE() {
        return this.descriptorElement;
    }	
	

	/**
	 * On a failed lookup it only prints a message and returns false, leaving the fields from any
	 * earlier successful call in place.
	 */
	public boolean setWriteBlobElement(int beID, int beVersion) {

		this.descriptorElement = blobDescriptor.getDescriptorElementByID(beID,
				beVersion);

		if (this.descriptorElement != null) {

			this.beID = beID;
			this.beVersion = beVersion;
			this.fieldList = descriptorElement.getElementFieldList()
					.getFieldList();
			this.nonrepeatedFieldCount = descriptorElement.getRepeatOffset();
			// A repeat offset of 0xff marks a layout with no repeated group, so every field is
			// treated as non-repeated.
			if (nonrepeatedFieldCount == 0xff)
				this.nonrepeatedFieldCount = this.fieldList.size();
			this.valuesVector = new Vector(this.fieldList.size());
			// Clearing the names and replacing valuesVector drops every value stored for a
			// previously selected element.
			this.fieldNames.clear();

			for (int i = 0; i < this.fieldList.size(); i++) {
				this.fieldNames.add(((DescriptorElementField) this.fieldList
						.get(i)).getFieldName().trim().replace(' ', '_'));
				this.valuesVector.add(new Vector(1));
			}
			return true;
		}
		System.err.println("Missing Descriptor:" + beID
				+ "  Version " + beVersion);
		return false;
	}

	/**
	 * Works in two passes over the same values: first it totals the byte length, then it fills an
	 * array of exactly that size. Any change to how a field is written must be mirrored in the
	 * length pass.
	 */
	private byte[] buildBlobElementArray() {
		
		int blobElementCount = 0;
		// Starts at 12 for the header, which is three 4-byte integers: total length, element ID
		// and element version.
		long blobElementLength = 12;
		int maxRepeats = 0;
		int maxRepeatsTemp = 0;
		String fieldValue = null;
		boolean attachFile = false;
		String attachFilename = null;
		Vector fieldValueVector = null;
		DescriptorElementField deField = null;
		File attachedFile = null;        

		// Set blob element length by adding nonrepeated fields

		for ( ; blobElementCount < nonrepeatedFieldCount; blobElementCount++) {
			deField = (DescriptorElementField)this.fieldList.get(blobElementCount);
			if (deField.getFieldDataType() != 24) continue;
			fieldValue = this.getFieldValue(blobElementCount, 0);
			// The value goes through cleanFile before the existence check, so a value ending in a
			// backslash counts as no file.
			if (fieldValue != null && (attachedFile = new File(this.cleanFile(fieldValue))).exists()) {
				attachFilename = attachedFile.getName();
				blobElementLength += 4 + attachedFile.length();
				attachFile = true;
				break;
			}
			attachFilename = "No File Attached";
			blobElementLength += 4L;
			break;
		}
		// Type 24 fields are skipped here because their 4 bytes were counted above. A variable
		// string costs a 4-byte length prefix plus its characters.
		for (blobElementCount = 0; blobElementCount < nonrepeatedFieldCount; blobElementCount++) {
			deField = (DescriptorElementField)this.fieldList.get(blobElementCount);
            if (deField.getFieldDataType() == 23) {
            	blobElementLength += 4;
            	fieldValue = this.getFieldValue(blobElementCount, 0);
            	if (fieldValue != null) {
            		// A varstring whose value is ATTACH_FILENAME (in any case) is replaced by the
            		// attached file's bare name, both here and in the write loop, so the counted
            		// and written lengths match.
            		if (attachFile && fieldValue.equalsIgnoreCase("ATTACH_FILENAME")){
            			fieldValue = attachFilename;
            		}
                    blobElementLength += fieldValue.length();
            	}
            } else if (deField.getFieldDataType() != 24) {
            	blobElementLength += deField.getFieldLength();
            }
		}

		// Count max number of repeated fields
		
		for (int varValuesCount = nonrepeatedFieldCount; varValuesCount < this.fieldList.size(); varValuesCount++) {
			fieldValueVector = (Vector)this.valuesVector.get(varValuesCount);
			if (fieldValueVector == null) {
				System.exit(1);
			}
			if (maxRepeats < fieldValueVector.size()) {
				maxRepeats = fieldValueVector.size();
			}
		}
		int varValuesCount = nonrepeatedFieldCount;
		for ( ; varValuesCount < this.fieldList.size(); varValuesCount++) {
			deField = (DescriptorElementField)this.fieldList.get(varValuesCount);
            if (deField.getFieldDataType() == 23) {
				for (maxRepeatsTemp = 0; maxRepeatsTemp < maxRepeats; maxRepeatsTemp++) {
					blobElementLength += 4;
					fieldValue = this.getFieldValue(varValuesCount, maxRepeatsTemp);
					if (fieldValue == null) continue;
					blobElementLength += fieldValue.length();
				}
            } else {
				// Fixed-width repeated fields cost their width times the row count; for example, a
				// 2-byte field with 3 rows adds 6 bytes.
				blobElementLength += deField.getFieldLength() * maxRepeats;
            }
		}

		this.blobElementArray = new byte[(int)blobElementLength];

		blobElementCount = 0;
		// Each header integer is written little-endian, and the running index advances by the 4
		// bytes putIntegerInArray reports.
		blobElementCount += this.putIntegerInArray(blobElementLength, 4, this.blobElementArray, blobElementCount);
		blobElementCount += this.putIntegerInArray(this.beID, 4, this.blobElementArray, blobElementCount);
		blobElementCount += this.putIntegerInArray(this.beVersion, 4, this.blobElementArray, blobElementCount);

		// A type 24 field here calls prepareFileInArray, which reserves the offset slot filled in
		// after the file is appended.
		for (int nonrepeatedFieldsNumber = 0; nonrepeatedFieldsNumber < nonrepeatedFieldCount; nonrepeatedFieldsNumber++) {
			fieldValue = this.getFieldValue(nonrepeatedFieldsNumber, 0);
			if (attachFile && fieldValue != null && fieldValue.equalsIgnoreCase("ATTACH_FILENAME")) {
				fieldValue = attachFilename;
			}
			blobElementCount += this.putValueInArray(fieldValue, nonrepeatedFieldsNumber, this.blobElementArray, blobElementCount);
		}

		// Repeated values are interleaved by row: row 0 of every repeated field, then row 1, and
		// so on.
		for (int elementFieldCount = 0; elementFieldCount < maxRepeats; elementFieldCount++) {
			int varValuesCount2 = nonrepeatedFieldCount;
			while (varValuesCount2 < this.fieldList.size()) {
				fieldValue = this.getFieldValue(varValuesCount2, elementFieldCount);
                blobElementCount += this.putValueInArray(fieldValue, varValuesCount2, this.blobElementArray, blobElementCount);
				++varValuesCount2;
			}
		}
		
		// The file bytes go last, so the offset written into the reserved slot equals the size of
		// everything before them.
		if (attachFile) {
			blobElementCount += this.putFileInArray(this.blobElementArray, blobElementCount);
		}

		return this.blobElementArray;
	}

	
	public int getFieldListLength() {
		return this.fieldList.size();
	}

	
	public LinkedList getFieldList() {
		return this.fieldList;
	}

	/**
	 * Returns the descriptor's raw value, so 0xff comes back unchanged even though
	 * nonrepeatedFieldCount was widened to the field count. Returns -1 before any layout is
	 * loaded.
	 */
	public int getFieldListRepeatOffset() {
		if (this.fieldList == null) {
			return -1;
		}
		return this.descriptorElement.getRepeatOffset();
	}


	/**
	 * Returns the descriptor's own name, spaces included, not the underscored form used by the
	 * name-based lookups.
	 */
	public String getFieldName(int beNumber) {
		if (this.fieldList == null) {
			return null;
		}
		if (beNumber >= this.fieldList.size()) {
			return null;
		}
		return ((DescriptorElementField) this.fieldList
				.get(beNumber)).getFieldName();
	}


	private int getFieldLength(int beNumber) {
		if (this.fieldList == null) {
			return 0;
		}
		if (beNumber >= this.fieldList.size()) {
			return 0;
		}
		return ((DescriptorElementField) this.fieldList
				.get(beNumber)).getFieldLength();
	}


	private byte getFieldDataType(int beNumber) {
		if (this.fieldList == null) {
			return 0;
		}
		if (beNumber >= this.fieldList.size()) {
			return 0;
		}
		return ((DescriptorElementField) this.fieldList
				.get(beNumber)).getFieldDataType();
	}

	
	

	/**
	 * Rejects a repeat index above 0 on a non-repeated field, an index outside the layout, and a
	 * null or blank value. Blank values are never stored, so those slots encode as zero or empty.
	 */
	public boolean putFieldValue(String fieldValue, int beNumber,
			int repeatOffset) {
		if (beNumber < this.nonrepeatedFieldCount && repeatOffset > 0
				|| beNumber >= this.fieldList.size() || beNumber < 0
				|| fieldValue == null || fieldValue.trim().length() == 0) {
			return false;
		}
		Vector fieldVector = (Vector) this.valuesVector.get(beNumber);
		// Pads with nulls up to the target index; for example, index 3 on an empty vector adds
		// four nulls and then sets the last one.
		while (fieldVector.size() < repeatOffset + 1) {
			fieldVector.add(null);
		}
		fieldVector.set(repeatOffset, fieldValue);
		return true;
	}

	
	/**
	 * Replaces a field's whole value vector with the caller's vector after rewriting its strings
	 * in place, so the caller's Vector becomes the stored one. Every entry must be a String.
	 */
	public boolean putFieldValues(Vector fieldVector, int beNumber) {

		if (fieldVector == null || this.fieldList == null) {
			return false;
		}
		if (beNumber >= this.fieldList.size() || beNumber < 0
				|| fieldVector == null) {
			return false;
		}

		int type = this.getFieldDataType(beNumber);
		int tempIntValue = 0;
		String tempStringValue = "";

		for (int fieldNumber = 0; fieldNumber < fieldVector.size(); fieldNumber++) {
			
			tempStringValue = (String) fieldVector.get(fieldNumber);
			
			// Hamlet value is hexadecimal. Convert value to numeric string.
			
			if ((type == 4) || (type == 5) || (type == 6)
				|| (type == 33) || (type == 34) || (type == 36)) {
				if (tempStringValue.endsWith("h")) {
					tempStringValue = tempStringValue.substring(0,
								tempStringValue.length() - 1).toLowerCase();
				}
				tempIntValue = Integer.parseInt(tempStringValue, 16);
				tempStringValue = Integer.toString(tempIntValue);
				fieldVector.set(fieldNumber, tempStringValue);
			}
			
			// Type 8 is parsed as hex without stripping a trailing "h", so "1Fh" throws here.
			if (type == 8) {
				tempIntValue = Integer.parseInt(tempStringValue, 16);
				tempStringValue = Integer.toString(tempIntValue);
				fieldVector.set(fieldNumber, tempStringValue);
			}
			
			// Runs after any hex conversion, so match-list descriptions are compared against the
			// converted decimal text.
			fieldVector.set(fieldNumber, reverseMatchList(tempStringValue, beNumber)); 
		}
		this.valuesVector.set(beNumber, fieldVector);
		
		return true;
	}

	public boolean putFieldValues(Vector fieldVector, String beName) {

		int beNumber = -1;

		// Upper-casing is redundant with the case-insensitive compare below. An unknown name
		// leaves beNumber at -1, which the range check turns into false.
		beName = beName.toUpperCase().trim();

		for (int fieldPosition = 0; fieldPosition < this.fieldNames.size(); fieldPosition++) {
			String fieldName = ((String) this.fieldNames.get(fieldPosition))
					.trim();
			if (fieldName.compareToIgnoreCase(beName) != 0) continue;
			beNumber = fieldPosition;
			break;
		}
		return this.putFieldValues(fieldVector, beNumber);
	}

	
	/**
	 * Maps a match-list description back to its numeric code. For example, if the field's match
	 * list pairs a value with the description "ENABLED", then " enabled " returns that value as a
	 * decimal string. Text with no match is returned unchanged.
	 */
	private String reverseMatchList(String matchedValue, int beNumber) {

		HashMap matchList = blobDescriptor.getMatchList();
		DescriptorElementField def = null;
		MatchListValues mlv = null;
		MatchListEntry mle = null;

		LinkedList descriptorElementFieldList = this.getDE()
				.getElementFieldList().getFieldList();

		for (int fieldNumber = 0; fieldNumber < descriptorElementFieldList
				.size(); fieldNumber++) {

			// Only the field at beNumber is examined; the loop just walks the list up to that
			// index.
			if (fieldNumber != beNumber) continue;
			def = (DescriptorElementField) descriptorElementFieldList
					.get(fieldNumber);

			int matchListTag = def.getFieldMatchListTag();
			
			// The int tag is autoboxed to an Integer key; a field whose tag has no entry keeps its
			// value.
			mle = (MatchListEntry) matchList.get(matchListTag);
			
			if (mle != null) {
				LinkedList valuesList = mle.getValuesList();
				for (int k = 0; k < valuesList.size(); k++) {
					
					mlv = (MatchListValues) valuesList.get(k);
					String mlvDescription = mlv.getValueDescription();
				
					if (matchedValue.trim().equalsIgnoreCase(
							mlvDescription.trim())) {
						return Integer.toString(mlv.getValue());
					}

				}
			}
		}
		return matchedValue;
	}	

	
	/**
	 * Looks up the underscored name with exact, case-sensitive matching, unlike putFieldValues by
	 * name. An unknown name gives -1, which the index version rejects.
	 */
	public boolean putFieldValue(String fieldValue, String beName,
			int repeatOffset) {
		int fieldNumber = this.fieldNames.indexOf(beName);
		return this.putFieldValue(fieldValue, fieldNumber, repeatOffset);
	}
	

	/**
	 * Uses the same exact match as putFieldValue by name; an unknown name yields null.
	 */
	public String getFieldValue(String beName, int repeatOffset) {
		int fieldNumber = this.fieldNames.indexOf(beName);
		return this.getFieldValue(fieldNumber, repeatOffset);
	}	

	/**
	 * Returns null for a repeat index above 0 on a non-repeated field, an index outside the
	 * layout, or a repeat beyond what was stored.
	 */
	public String getFieldValue(int fieldNumber, int repeatOffset) {
		if (fieldNumber < this.nonrepeatedFieldCount && repeatOffset > 0
				|| fieldNumber >= this.fieldList.size() || fieldNumber < 0) {
			return null;
		}
		Vector fieldVector = (Vector) this.valuesVector.get(fieldNumber);
		if (fieldVector.size() <= repeatOffset) {
			return null;
		}
		return (String) fieldVector.get(repeatOffset);
	}

	/**
	 * Writes the low size bytes of number, least significant first; for example, 0x12345678 with
	 * size 4 becomes 78 56 34 12. Returns the byte count written.
	 */
	private int putIntegerInArray(long number, int size, byte[] blobArray,
			int position) {
		switch (size) {
		case 1: {
			blobArray[position] = (byte) (number & 0xFFL);
			break;
		}
		case 2: {
			blobArray[position] = (byte) (number & 0xFFL);
			blobArray[position + 1] = (byte) ((number & 0xFF00L) >> 8);
			break;
		}
		case 4: {
			blobArray[position] = (byte) (number & 0xFFL);
			blobArray[position + 1] = (byte) ((number & 0xFF00L) >> 8);
			blobArray[position + 2] = (byte) ((number & 0xFF0000L) >> 16);
			blobArray[position + 3] = (byte) ((number & 0xFF000000L) >> 24);
			break;
		}
		case 8: {
			blobArray[position] = (byte) (number & 0xFFL);
			blobArray[position + 1] = (byte) ((number & 0xFF00L) >> 8);
			blobArray[position + 2] = (byte) ((number & 0xFF0000L) >> 16);
			blobArray[position + 3] = (byte) ((number & 0xFF000000L) >> 24);
			// Shifts the value down 32 bits so the same four masks then extract the high half.
			blobArray[position + 4] = (byte) ((number >>= 32) & 0xFFL);
			blobArray[position + 5] = (byte) ((number & 0xFF00L) >> 8);
			blobArray[position + 6] = (byte) ((number & 0xFF0000L) >> 16);
			blobArray[position + 7] = (byte) ((number & 0xFF000000L) >> 24);
			break;
		}
		// An unsupported width writes nothing and reports 0 bytes.
		default: {
			size = 0;
		}
		}
		return size;
	}

	
	/**
	 * Fixed-width text. Up to beField bytes are copied and the rest padded with spaces; for
	 * example, "AB" with width 5 becomes A B followed by three spaces. Longer strings are
	 * truncated. A null string writes nothing but still reports beField, leaving the array's zero
	 * bytes.
	 */
	private int putStringInArray(String stringValue, int beField, byte[] blobArray,
			int position) {
		if (stringValue != null) {
			byte[] stringBytes;
			int fieldLength = beField;
			if (fieldLength > stringValue.length())
				fieldLength = stringValue.length();
			stringBytes = stringValue.getBytes();
			int beNumber = 0;
			for (beNumber = 0; beNumber < fieldLength; beNumber++) {
				blobArray[position + beNumber] = stringBytes[beNumber];
			}
			// pad the rest of the field with blanks
			while (beNumber < beField) {
				blobArray[position + beNumber] = 32;
				++beNumber;
			}
		}
		return beField;
	}

	
	/**
	 * Writes a 4-byte little-endian length, then the characters; for example, "abc" becomes 03 00
	 * 00 00 a b c and returns 7. Null writes only a zero length.
	 */
	private int putVarstringInArray(String variableString, byte[] blobArray,
			int position) {
		int returnValue = 0;
		if (variableString != null) {
			position += this.putIntegerInArray(variableString.length(), 4,
					blobArray, position);
			position += this.putStringInArray(variableString, variableString
					.length(), blobArray, position);
			returnValue = 4 + variableString.length();
		} else {
			position += this.putIntegerInArray(0L, 4, blobArray, position);
			returnValue = 4;
		}
		return returnValue;
	}	
	
		
	/**
	 * Reserves the 4-byte offset slot and records its position and the cleaned file name for
	 * putFileInArray.
	 */
	private int prepareFileInArray(String filename, byte[] blobArray,
			int position) {
		
		this.varbinFileTag = position;
		this.attachFileFullname = this.cleanFile(filename);
		
		// The slot first holds the whole array length. If no file is attached, putFileInArray is
		// not called and that value stays.
		return this.putIntegerInArray(blobArray.length, 4, blobArray, position);
	}

	/**
	 * Must run after prepareFileInArray, since it reads attachFileFullname and varbinFileTag.
	 * Returns the number of file bytes copied, or 0 when the file is missing, not a regular file
	 * or cannot be read.
	 */
	private int putFileInArray(byte[] blobArray, int position) {
		FileInputStream in = null;
		File inFile = new File(this.attachFileFullname);
		// The offset is written before the existence check, so the slot is updated even if no
		// bytes are copied.
		this.putIntegerInArray(position, 4, blobArray, this.varbinFileTag);
		if (inFile.exists()) {
			if (inFile.isFile()) {
				try {
					in = new FileInputStream(this.attachFileFullname);
				} catch (IOException ex) {
					return 0;
				}
				try {
					int bytesRead = in.readNBytes(blobArray, position,
							(int) inFile.length());
					in.close();
					return bytesRead;
				} catch (Exception ex) {
					return 0;
				}
			}
		}
		return 0;
	}
    
    
	/**
	 * Width 8 stores the double's IEEE 754 bits and width 4 stores the value narrowed to float
	 * bits, both little-endian. Any other width writes nothing and returns 0.
	 */
	private int putFloatInArray(double floatValue, int beField, byte[] blobArray,
			int position) 
    {
        if (beField == 8)
        {
            long longValue = Double.doubleToLongBits(floatValue);
            position += this.putIntegerInArray(longValue,beField,blobArray,position);
            return beField;
        }
        else if (beField == 4)
        {
            int intValue = Float.floatToIntBits((float) floatValue);
            position += this.putIntegerInArray(intValue,beField,blobArray,position);
            return beField;           
        }
        else
        {        
            return 0;
        }
    }	
	
	/**
	 * Chooses the encoding by data type: 1–9 integers, 11–19 floating point, 21 fixed string, 23
	 * varstring and 24 file slot. Returns the bytes consumed so the caller can advance its
	 * position.
	 */
	private int putValueInArray(String fieldValue, int beField, byte[] blobArray,
			int position) {
		long valueLong = 0;
		double valueDouble = 0;
		StringTokenizer st;
		int dataType = this.getFieldDataType(beField);
		int returnValue = 0;
		
        if (dataType > 0 && dataType < 10)
        {
            try
            {
                // A null or non-decimal value makes parseLong throw, and it is stored as 0 at the
                // field's width.
                valueLong = Long.parseLong(fieldValue);
            }
            catch (Exception ex)
            {
                valueLong = 0;
            }
            
            returnValue = this.putIntegerInArray(valueLong, this.getFieldLength(beField), this.blobElementArray, position);
            
            
        }
        else if (dataType > 10 && dataType < 20)
        {
            // A null value is stored as 0.0 at the field's width of 4 or 8 bytes.
            if (fieldValue == null)
            {
                valueDouble = 0.0;
            }
            else
            {
                // value may be given as hh:mm:ss, converted to hours
                
                if (fieldValue.indexOf(':') >= 0)
                {
                
                    // A value containing colons is read only when it has exactly three parts;
                    // otherwise it stays 0.0.
                    st = new StringTokenizer(fieldValue, ":");
                    
                    if (st.countTokens() == 3)
                    {
                        int hours = 0;
                        int minutes = 0;
                        int seconds = 0;
                        
                        String token = st.nextToken();
                        try
                        {
                            hours = Integer.parseInt(token);
                        }
                        catch (NumberFormatException e)
                        {
                            hours = 0;
                        }    
                        token = st.nextToken();
                        try
                        {
                            minutes = Integer.parseInt(token);
                        }
                        catch (NumberFormatException e)
                        {
                            minutes = 0;
                        }
                        token = st.nextToken();
                        try
                        {
                            seconds = Integer.parseInt(token);
                        }
                        catch (NumberFormatException e)
                        {
                            seconds = 0;
                        }
                                                
                        // For example, "1:30:36" gives 1 + 30/60 + 36/3600 = 1.51 hours, and a
                        // part that is not a number counts as 0.
                        valueDouble = hours + minutes / 60.0 + seconds / 3600.0;
                        
                    }
                    
                }
                else
                {
                    
                    try
                    {
                        valueDouble = Double.parseDouble(fieldValue);
                    }
                    catch (Exception ex)
                    {
                        valueDouble = 0.0;
                    }                   
                }
            }
            
            returnValue = this.putFloatInArray(valueDouble, this.getFieldLength(beField), this.blobElementArray, position);
            
        }
		
        
        else if (dataType == 21)
        {
        	// Writes the string at the descriptor's fixed width, padding short values with spaces.
        	returnValue = this.putStringInArray(fieldValue, this.getFieldLength(beField),
					this.blobElementArray, position); 
        }
        else if (dataType == 23)
        {
        	returnValue = this.putVarstringInArray(fieldValue, this.blobElementArray,
					position);
        }
        else if (dataType == 24)
            {
        	// Writes only the 4-byte offset slot here; the file data itself is appended at the end
        	// of the array.
        	returnValue = this.prepareFileInArray(fieldValue, this.blobElementArray,
					position);
            }
        
        else {
            // other types only reserve their field length
        	returnValue = this.getFieldLength(beField);
        }
        return returnValue;
	}		
	
	
    /**
     * Returns null for null input or a name ending in a backslash. Otherwise each lone backslash
     * is doubled while existing pairs are kept, so C:\a\b becomes C:\\a\\b. Rejecting a trailing
     * backslash also keeps the one-character look-ahead inside the string.
     */
    public String cleanFile(String filename)
    {
        int backslash = 0;
        
        if (filename == null || filename.endsWith("\\"))
        {
            filename = null;
        }
       
        else
        {        
            // double every single backslash
            while (filename.indexOf("\\",backslash) > 0)
            {
                // The loop test uses > 0, so a backslash at index 0 ends the scan without being
                // doubled.
                backslash = filename.indexOf("\\", backslash);            
                if (filename.substring(backslash + 1, backslash + 2).equals("\\"))
                {
                    backslash += 2;
                }
                else
                {
                    filename = filename.substring(0, backslash) + "\\\\" + filename.substring(backslash + 1);
                    // Skips both characters of the doubled pair so the next search starts past
                    // them.
                    backslash += 2;
                }
           }
       }
        
       return filename;
    }   


	
	/**
	 * Builds the element and writes the same uncompressed bytes as writeToBlob, appending or
	 * overwriting as requested. Any exception while opening or writing gives false.
	 */
	public boolean writeToZippedBlob(String filename, boolean append) {
		FileOutputStream myBlobFile = null;

		this.blobElementArray = buildBlobElementArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(this.blobElementArray, 0, this.blobElementArray.length);

		try {
			myBlobFile = new FileOutputStream(filename, append);
			myBlobFile.write(out.toByteArray());
			myBlobFile.close();
		} catch (Exception e) {
			return false;
		}

		return true;

	}
	
	
	/**
	 * Rebuilds the array from the current values on each call, so values can be changed between
	 * writes.
	 */
	public boolean writeToBlob(String filename, boolean append) {
		FileOutputStream myBlobFile = null;

		this.blobElementArray = buildBlobElementArray();

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(this.blobElementArray, 0, this.blobElementArray.length);

		try {
			myBlobFile = new FileOutputStream(filename, append);
			myBlobFile.write(out.toByteArray());
			myBlobFile.close();
		} catch (Exception e) {
			return false;
		}

		return true;

	}
	
		
	/**
	 * Both parameters are ignored; the element goes into the buffer from the four-argument
	 * constructor at its current position.
	 */
	public boolean writeToBlob(boolean WriteBuffer, String filename) {

		// Write to the given buffer; false once it is full
		
		this.blobElementArray = buildBlobElementArray();

		// ByteBuffer.put throws BufferOverflowException if the element does not fit in the
		// remaining space.
		this.blobBuffer.put(this.blobElementArray);		
		
		// False means the buffer is exactly full after this element, so the caller cannot add
		// another.
		if (this.blobBuffer.position() == this.blobBuffer.capacity()) return false;

		return true;

	}
	
	
	
}
