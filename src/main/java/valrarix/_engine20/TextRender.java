package valrarix._engine20;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

/**
 * Draws a string one glyph quad at a time from a 16 by 16 character atlas, using per-character
 * widths from a raw resource.
 */
public class TextRender {
	// Constants for calculating characters
	private static final float ONE_16TH = (1 / 16.0f);
	/**
	 * Half a cell; added to a cell's corner to reach its centre in UV space.
	 */
	private static final float ONE_32ND = (1 / 32.0f);
	private static final int CHAR_NEWLINE = 10;
	private static final int CHAR_CARRIAGERETURN = 13;
	
	// Shader data
	protected String meshName = "mesh_character"; // All the quads are stored here
	protected String shaderName = "type";
	protected String texName = "arial_narrow";
	
	// How we animate the text
	private int _animCurrentFrame = 0;
	
	// Handles the width data for each character within the text
	private final float[] _charWidthList = new float[256];
	
	// Character information (what the string is, is broken into an array of characters)
	private String _text = "Text goes here...";
	/**
	 * Must stay in step with _text; every character code indexes _charWidthList, so codes above
	 * 255 throw.
	 */
	private char[] _textArray = _text.toCharArray();
	
	private float _textWidth; // The width of the text (with current scale)
	private float _textHeight; // The height of the text (with current scale)
	
	// Text scaling
	private float _textPadding = 0;
	private float _lineSpacing = 0;
	
	// Text rendering data
	private Vector4 color = new Vector4(1, 1, 1, 1); // The color when rendered
	private Vector3 scale = new Vector3(1, 1, 1); // Scale of the string
	
	
	/**
	 * The full constructor
	 * Falls back to a default character width if the font widths didn't load
	 * @param textString  The string we'll be using for our text
	 * @param fontTexAndWidthName  The name of the font image and width resource being used (_arial_narrow_)
	 */
	public TextRender(String textString, String fontTexAndWidthName, float fontImageWidth, Context context) {
		boolean success = readFontWidths(fontTexAndWidthName, fontImageWidth, context);
		if (!success) {
			ShaderProgram.ShaderLog("ERROR: Failed to read font widths!");
			for (int i = 0; i < _charWidthList.length; ++i)
				_charWidthList[i] = 32.0f / 34.0f;
		}
		setText(textString);
		
		
		// Assigned after loading widths, so the same name selects both the width resource and the
		// texture.
		texName = fontTexAndWidthName;
	}
	
	/**
	 * Precaches the text render
	 * @param rm  The render manager
	 */
	public void precache(RenderManager rm) {
		rm.meshManager.createMeshFromFile(rm.gl, meshName);
		rm.shaderManager.createProgram(rm.gl, shaderName, "typewriter_vs", "typewriter_ps");
		rm.texManager.loadTextureFromPath(rm.gl, texName);
	}
	
	/**
	 * Sets the string for display
	 */
	public void setText(String textString) {
		_text = textString;
		_textArray = textString.toCharArray();
		calculateStringDimensions();
	}
	
	/**
	 * Sets the scale of the text which will affect total size/width
	 */
	public void setScale(float x, float y, float z) {
		scale.set(x, y, z);
		calculateStringDimensions();
	}
	
	/**
	 * Sets the letter and line spacing
	 */
	public void setSpacing(float letterSpacing, float lineSpacing) {
		_textPadding = letterSpacing;
		_lineSpacing = lineSpacing;
		calculateStringDimensions();
	}
	
	/**
	 * The color to multiply on top of the text
	 */
	public void setColor(float r, float g, float b, float a) {
		color.set(r, g, b, a);
	}
	
	/**
	 * The color to multiply on top of the text
	 * @param aColor  The color to use
	 */
	public void setColor(Vector4 aColor) {
		color.set(aColor);
	}
	
	
	/**
	 * Reads in the file data for a font and stores it as a member array
	 * We need this, since we don't know how differently sized each character width is
	 * @param fontWidthFilename  The file that contains the width data for each character
	 * @return True, if the text read in okay
	 */
	private boolean readFontWidths(String fontWidthFilename, float texWidth, Context context) {
        // The width file is looked up as a raw resource named fontWidthFilename; a missing name
        // yields ID 0 and the fallback widths.
        Resources r = context.getResources();
        int resourceID = r.getIdentifier(fontWidthFilename, "raw", context.getPackageName());

		try {
	        if (resourceID == 0)
	        	return false;
	        
			InputStream inputStream = r.openRawResource(resourceID);
			// available() is taken as the full file length, and a single read fills the array.
			byte[] bytes = new byte[inputStream.available()];
			inputStream.read(bytes);
			inputStream.close();
			String fileContents = new String(bytes);

			String[] fileLines = fileContents.toLowerCase().split("\n");
			for (String line : fileLines) {
				line = line.trim();
				if (line.contains("=")) {
					String[] segs = line.split("=");
					// Lines look like "code=width"; a bad number or code outside 0 to 255 aborts
					// the rest of the file into the catch.
					int index = Integer.parseInt(segs[0]);
					float charWidth = Float.parseFloat(segs[1]) + 0.5f;
					// Pixel width plus 0.5, converted to cell units: with a 512 pixel texture a
					// cell is 32 pixels, so 15.5 + 0.5 = 16 gives 0.5.
					_charWidthList[index] = (charWidth) / (ONE_16TH * texWidth);
				}
			}
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Renders the text
	 * @param systemOrigin  The origin of the system (top-left)
	 * @param rm  The render manager used for rendering
	 */
	public void render(RenderManager rm, Vector3 systemOrigin, boolean centered) {
		render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z, centered);
	}
	public void render(RenderManager rm, float originX, float originY, float originZ, boolean centered) {
		
		Mesh m = rm.meshManager.getMeshByName(rm.gl, this.meshName);
		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
		
		
		// Bind the shader and apply transforms
		rm.bind(sp);
		
		sp.setSample(rm.gl, ShaderProgram.ARG_SAMPLE_DIFFUSE, 0);
		rm.texManager.bindTextureID(rm.gl, texName);
		
		rm.matModel.setIdentity();
		rm.matModel.translate(originX, originY, originZ);
		rm.bindTransforms();
		
		renderStart(rm);
		
		// Bind vertex, texture, overall color
		m.renderFrame_setup(rm.gl, sp, _animCurrentFrame, -1, 0);
		sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_COLOR0, this.color);
		
		// Render specific data
		float startPosX = centered ? stringWidth() * -0.5f : 0;
		float posOffsetX = startPosX;
		float posOffsetZ = 0;
		
		float lineSpacingZ = scale.z + (_lineSpacing * scale.z);
		float textPaddingScaled = _textPadding * scale.x;
		for (int i = 0; i < _textArray.length; ++i) {
			int ch = _textArray[i];
			// A CR LF pair counts as two line breaks here and in calculateStringDimensions.
			if (ch == CHAR_NEWLINE || ch == CHAR_CARRIAGERETURN) {
				posOffsetX = startPosX;
				posOffsetZ -= lineSpacingZ;
				continue;
			}
			
			// Apply character styles
			float charWidth = _charWidthList[ch];
			float charWidthScaled = charWidth * scale.x;
			
			sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_VEC3_TRANSLATION, posOffsetX, 0, posOffsetZ);
			// Width scales by the character's own width in x; y is 0 and z carries the line
			// height.
			sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_VEC3_SCALE, charWidthScaled, 0, this.scale.z);
			
			// Atlas cell from the character code: 'A' (65) is column 1, row 4, so offsets are
			// 0.0625 and 0.25, shifted half a cell to the cell centre.
			float xOffset = (ch % 16) * ONE_16TH;
			float yOffset = (ch / 16) * ONE_16TH; 
			
			// Uploading the character width so it's easier to map to equivalent uv for planes
			sp.setUniform(rm.gl, ShaderProgram.ARG_UNIFORM_VEC3_OFFSET, xOffset + ONE_32ND, yOffset + ONE_32ND, charWidth);
			
			m.renderFrame_render(rm.gl);
			
			// Update the offset for the next character
			posOffsetX += charWidthScaled + textPaddingScaled;
		}
		
		
		
		// Finish up
		m.renderFrame_clear(rm.gl);
		renderEnd(rm);
	}
	
	/**
	 * A hook function that is called after the rm.bind() call has been made
	 * @param rm  The render manager used for rendering
	 */
	protected void renderStart(RenderManager rm) {
	}
	
	/**
	 * A hook function that is called after all characters have been rendered
	 * @param rm  The render manager used for rendering
	 */
	protected void renderEnd(RenderManager rm) {
	}
	
	/**
	 * Sets the width and height of the string
	 * Called after each text/scale/spacing change
	 */
	private void calculateStringDimensions() {
		float textPaddingScaled = _textPadding * scale.x;
		
		float textLength = 0;
		float charOffset = 0;
		int numLines = 1;
		for (int i = 0; i < _textArray.length; ++i) {
			int ch = _textArray[i];
			if (ch == CHAR_NEWLINE || ch == CHAR_CARRIAGERETURN) {
				charOffset = 0;
				++numLines;
			}
			else {
				// Apply character styles
				float charWidth = _charWidthList[ch];
				float charWidthScaled = charWidth * scale.x;
				charOffset += charWidthScaled + textPaddingScaled;
			}
			
			// Calculate the text length
			if (charOffset > textLength)
				textLength = charOffset;
		}
		
		// Minus the last padding
		_textWidth = textLength - textPaddingScaled;
		// Each line, including the last, adds its line spacing: two lines at scale 1 and spacing
		// 0.5 give 3.
		_textHeight = (numLines * scale.z) + (numLines * (_lineSpacing * scale.z));
	}
	
	/**
	 * Returns the string width
	 * Useful for centering the string
	 * The width is affected by all string changes like text/scale/spacing
	 * @return  The width of the string in OpenGL xyz space
	 */
	public float stringWidth() {
		return _textWidth;
	}
	
	/**
	 * Returns the string height
	 * Useful for centering the string
	 * The height is affected by all string changes like text/scale/spacing
	 * @return  The height of the string in OpenGL xyz space
	 */
	public float stringHeight() {
		return _textHeight;
	}
}
