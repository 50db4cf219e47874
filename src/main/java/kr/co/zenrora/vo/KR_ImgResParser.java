/*
 * Loads a sprite sheet's image list and its frame and animation layout from XML assets under
 * "imgres/", packs the images into one texture atlas, and builds new drawable frames and timed
 * animations from them on request. Each constructor runs the packed-list reader first, which makes
 * one image record and one texture per sprite tag, and then the layout reader, which fills sprite
 * names and hotspots into those same records by position and groups frame and animation rows into
 * per-index buckets. GetFrame and GetAnimation read those buckets to make fresh Sprite objects
 * placed at a given point, with scale in tenths and alpha in percent. Release drops everything and
 * must be the last call.
 */
package kr.co.zenrora.vo;

import android.content.res.AssetManager;

import com.stickycoding.rokon.Rokon;
import com.stickycoding.rokon.Sprite;
import com.stickycoding.rokon.Texture;
import com.stickycoding.rokon.TextureAtlas;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kr.co.zenrora.activity.ActivityMainGame;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class KR_ImgResParser {
	/**
	 * Base asset name: ".png.xml" and ".sna.xml" are appended to it, and it is also the folder
	 * that the packed image files are loaded from.
	 */
	private String m_XMLFileName;
	private TextureAtlas m_TextureAtlas;
	/**
	 * Image records in packed-list order; a frame row's m_nImageIDX is a position in this list.
	 */
	public Vector<KR_ImageInfo> m_vImgList;
	/**
	 * One bucket per frame index, each holding that frame's part rows in file order; stays null
	 * when no frame row was read.
	 */
	public Vector<KR_FrameInfo>[] m_vFrameList;
	public Vector<KR_AnimationInfo>[] m_vAniList;
	/**
	 * Counts runs of equal frame indices, not rows, and sizes m_vFrameList; it is never reset, so
	 * every reader that runs adds to it.
	 */
	private int m_nFrameCount;
	private int m_nAnimationCount;
	/**
	 * Distinct frame names in order of first appearance; a name's position here is taken as its
	 * frame index by GetFrame(String).
	 */
	private Vector<String> m_vFrameNameIndex;
	
	
	public KR_ImgResParser(String strResourceName)
	{
		m_XMLFileName=strResourceName;
		m_TextureAtlas = new TextureAtlas();
		m_vImgList = new Vector<KR_ImageInfo>();
		m_vFrameNameIndex = new Vector<String>();
		
		m_nAnimationCount = 0;
		m_nFrameCount = 0;
		// The packed list must be read first, because the layout reader fills existing m_vImgList
		// entries instead of creating them.
		ReadXMLPullParser_Pack_U_Like();
		ReadXMLPullParser_DesignToolXML();		
	}

	public KR_ImgResParser(String strResourceName, int nTextureCount, int nTextureWidth, int nTextureHeight)
	{
		m_XMLFileName=strResourceName;
		m_TextureAtlas = new TextureAtlas(nTextureCount, nTextureWidth, nTextureHeight);
		m_vImgList = new Vector<KR_ImageInfo>();
		m_vFrameNameIndex = new Vector<String>();
		
		
		m_nAnimationCount = 0;
		m_nFrameCount = 0;
		ReadXMLPullParser_Pack_U_Like();
		ReadXMLPullParser_DesignToolXML();		
	}	
	
	public int GetFrameCount()	{	return m_nFrameCount;	}

	public int GetAnimationCount()	{	return m_nAnimationCount;	}


	/**
	 * Linear scan that ignores a name already present, so a name repeated on several rows of one
	 * frame is stored once.
	 */
	private void SetFrameName( String strFrameName)
	{
		Iterator<String> iter = m_vFrameNameIndex.iterator();
		String frmName;
		while(iter.hasNext())
		{
			frmName = iter.next();
			if(frmName.equals(strFrameName))
			{
				return;
			}
		}
		m_vFrameNameIndex.add(strFrameName);
	}
	
	/**
	 * Returns the 0-based position of the name, or -1 when it is absent; with names "idle","run"
	 * stored, "run" gives 1.
	 */
	public int GetFrameNameToIndex( String strFrameName)
	{
		int nIDX;
		nIDX=0;
		Iterator<String> iter = m_vFrameNameIndex.iterator();
		while(iter.hasNext())
		{
			if(iter.next().equals(strFrameName))
			{
				return nIDX;
			}
			nIDX++;
		}
		return -1;
	}
	
	/**
	 * Reads the bare file name with a DOM parser and matches attributes by name, so their order
	 * does not matter and a missing attribute leaves the field at 0 or null. Rows are grouped into
	 * the same buckets as the pull-parser path.
	 */
	private void ReadXMLDOM() {		
		try {
			AssetManager assetManager = Rokon.getActivity().getResources().getAssets();
			InputStream fis = assetManager.open("imgres/"+ m_XMLFileName);
			
			//입력된 파일을 매모리상의 트리구조로 구성하게 된다.
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(fis);
			
			//root노드를 찾는다.
			Element order = doc.getDocumentElement();

			//자식 데이터중에서 이름이 'sprite'인 데이터를 찾는다.

			NodeList Sprite = order.getElementsByTagName("sprite");

			//찾아진 자식 데이터를 화면에 출력한다.
			
			for( int i=0 ; i<Sprite.getLength() ; i++)
			{
				KR_ImageInfo img = new KR_ImageInfo();
				// The index is the element's position among sprite elements, matching the
				// spriteindex values frame rows use.
				img.m_nIDX =i;
				//Attribute(속성)를 가져온다.
				NamedNodeMap Attrs = Sprite.item(i).getAttributes();
				for(int k=0 ; k<Attrs.getLength() ; k++)
				{
					Node attr = Attrs.item(k);
					System.out.println( attr.getNodeName() + " = " + attr.getNodeValue());
					if(attr.getNodeName().equals("filename"))	{ img.m_FileName = attr.getNodeValue();		}
					else if(attr.getNodeName().equals("hotspotx"))	{ img.m_nHotSpotX = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("hotspoty"))	{ img.m_nHotSpotY = Integer.parseInt(attr.getNodeValue());		}					
				}
				m_vImgList.add(img);
			}

			//자식 데이터중에서 이름이 'frame'인 데이터를 찾는다.
			int nFrameIndex = -1;
			Vector<KR_FrameInfo> vFrmList = new Vector<KR_FrameInfo>();			
			NodeList Frame = order.getElementsByTagName("frame");
			for( int i=0 ; i<Frame.getLength() ; i++)
			{
				KR_FrameInfo frm = new KR_FrameInfo();
				frm.m_nIDX =i;
				//Attribute(속성)를 가져온다.
				NamedNodeMap Attrs = Frame.item(i).getAttributes();
				for(int k=0 ; k<Attrs.getLength() ; k++)
				{
					Node attr = Attrs.item(k);
					System.out.println( attr.getNodeName() + " = " + attr.getNodeValue());
					if(attr.getNodeName().equals("frameindex"))	{ frm.m_nFrameIDX  = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("spriteindex"))	{ frm.m_nImageIDX =  Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("x"))	{ frm.m_nX =  Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("y"))	{ frm.m_nY =  Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("rotate"))	{ frm.m_nRotate =  Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("alpha"))	{ frm.m_nAlpha  = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("scale"))	{ frm.m_nScale =  Integer.parseInt(attr.getNodeValue());		}
				}
				vFrmList.add(frm);
				// A new run starts whenever the index differs from the previous row's; frame
				// indices 0,0,1,1,2 give a count of 3.
				if(nFrameIndex != frm.m_nFrameIDX)
				{
					m_nFrameCount++;
					nFrameIndex = frm.m_nFrameIDX;
				}
			}
			if(m_nFrameCount>0)
			{
				// Rows whose index is not below the count are left out; indices 0,0,2 give a count
				// of 2, so the row with index 2 lands in no bucket.
				m_vFrameList = new Vector[m_nFrameCount];
				for( int i=0 ; i<m_nFrameCount; i++)
				{
					m_vFrameList[i] = new Vector<KR_FrameInfo>();
				}
				KR_FrameInfo frm;
				Iterator<KR_FrameInfo> iter = vFrmList.iterator();
				while(iter.hasNext())
				{
					frm = iter.next();
					if(frm.m_nFrameIDX < m_nFrameCount)	m_vFrameList[frm.m_nFrameIDX].add(frm);
				}				
			}

			//자식 데이터중에서 이름이 'animation'인 데이터를 찾는다.
			int nAnimationCount = -1;			
			Vector<KR_AnimationInfo> vAniList = new Vector<KR_AnimationInfo>();			
			NodeList Animation = order.getElementsByTagName("animation");
			for( int i=0 ; i<Animation.getLength() ; i++)
			{
				KR_AnimationInfo ani = new KR_AnimationInfo();
				ani.m_nIDX =i;
				NamedNodeMap Attrs = Animation.item(i).getAttributes();
				for(int k=0 ; k<Attrs.getLength() ; k++)
				{
					Node attr = Attrs.item(k);
					System.out.println( attr.getNodeName() + " = " + attr.getNodeValue());
					if(attr.getNodeName().equals("animationindex"))	{ ani.m_nAnimationIDX = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("frameindex"))	{ ani.m_nFrameIDX = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("duration"))	{ ani.m_nDuration = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("rotate"))	{ ani.m_nRotate = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("alpha"))	{ ani.m_nAlpha = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("x"))	{ ani.m_nX  = Integer.parseInt(attr.getNodeValue());		}
					else if(attr.getNodeName().equals("y"))	{ ani.m_nY = Integer.parseInt(attr.getNodeValue());		}
				}
				vAniList.add(ani);
				if(nAnimationCount != ani.m_nAnimationIDX)
				{
					m_nAnimationCount++;
					nAnimationCount = ani.m_nAnimationIDX;
				}
			}
			if(m_nAnimationCount>0)
			{
				m_vAniList = new Vector[m_nAnimationCount];
				for( int i=0 ; i<m_nAnimationCount; i++)
				{
					m_vAniList[i] = new Vector<KR_AnimationInfo>();
				}
				KR_AnimationInfo ani;
				Iterator<KR_AnimationInfo> iter = vAniList.iterator();
				while(iter.hasNext())
				{
					ani = iter.next();
					if(ani.m_nAnimationIDX < m_nAnimationCount)	m_vAniList[ani.m_nAnimationIDX].add(ani);
				}				
			}			
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		
		// Runs after the try block, so images parsed before any exception still get textures; here
		// the path is the plain file name without a folder prefix.
		if(m_vImgList.size()>0)
		{
			Iterator<KR_ImageInfo> iter = m_vImgList.iterator();
			KR_ImageInfo img;
			while(iter.hasNext())
			{
				img = iter.next();
				img.m_Texture = new Texture(img.m_FileName);
				// Only textures whose getIsFile is true go into the atlas; the others are still
				// kept on the record.
				if(img.m_Texture.getIsFile())	m_TextureAtlas.insert(img.m_Texture);
			}
			// The atlas is completed once, after every texture has been inserted.
			m_TextureAtlas.complete();
		}		
	}
	
	/**
	 * Reads "<name>.sna.xml" with a pull parser, taking each tag's attributes by position in a
	 * fixed order rather than by name.
	 */
	private void ReadXMLPullParser_DesignToolXML()
	{
		int nImgIDX=0, nFrameIDX=0, nAnimationIDX=0;
		// Starting at -1 makes the first row always open a new run.
		int nFrameIndex = -1;
		int nAnimationIndex = -1;
		Vector<KR_FrameInfo> vFrmList= new Vector<KR_FrameInfo>();			
		Vector<KR_AnimationInfo> vAniList = new Vector<KR_AnimationInfo>();			
		InputStream fis = null;
	    try{
			AssetManager assetManager = Rokon.getActivity().getResources().getAssets();
			fis = assetManager.open("imgres/"+ m_XMLFileName+".sna.xml");
			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
	        
	        // xml 파일을 읽어올 스트림을 생성한다. 
	        parser.setInput(fis,"utf-8");
	        
	        //EVENT_TYPE을 얻어온다.
	        int eventType = parser.getEventType();
	        
	        //문서의 끝에 이르기 전까지 루프를 돌린다.
	       while (eventType!=XmlPullParser.END_DOCUMENT) {               
	            switch (eventType) {
	            case XmlPullParser.START_DOCUMENT: 
	            	//하는일이 없다. 말 그대로 document의 start
	            	break;
	            case XmlPullParser.START_TAG:
	                if(parser.getName().equals("sprite"))
	                {
	                	//속성값은 0번부터 정해진 순서대로 읽는다.
	                	int nAttrIdx=0;
	                	// Sprite tags are matched to packed-list entries by position, so they must
	                	// appear in the same order and be no more numerous; an extra tag makes get
	                	// throw, the catch ends parsing, and rows read so far are still bucketed
	                	// below.
	                	KR_ImageInfo img = m_vImgList.get(nImgIDX++);
	                	// Positions 0, 1 and 2 are sprite name, hotspot x and hotspot y; a
	                	// non-numeric hotspot throws and likewise ends the parse.
	                	img.m_SpriteName = parser.getAttributeValue(nAttrIdx++);
	                	img.m_nHotSpotX = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	img.m_nHotSpotY = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	               
	                }else if(parser.getName().equals("frame"))
	                {
	                	int nAttrIdx=0;
	                	KR_FrameInfo frm = new KR_FrameInfo();
	    				frm.m_nIDX =nFrameIDX++;
	                	// Frame attribute order: frame index, frame name, sprite index, x, y,
	                	// rotate, alpha, scale.
	                	frm.m_nFrameIDX  = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	frm.m_strFrameName  = parser.getAttributeValue(nAttrIdx++);
	                	frm.m_nImageIDX =  Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	frm.m_nX =  Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	frm.m_nY =  Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	frm.m_nRotate =  Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	frm.m_nAlpha  = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	frm.m_nScale =  Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	    				vFrmList.add(frm);
	    				// Registering the name makes the nth distinct name point at bucket n,
	    				// which holds only when names first appear in the same order as their
	    				// frame indices.
	    				SetFrameName(frm.m_strFrameName);
	    				// Same run counting as the DOM reader: frame indices 0,0,1 give 2.
	    				if(nFrameIndex != frm.m_nFrameIDX)
	    				{
	    					m_nFrameCount++;
	    					nFrameIndex = frm.m_nFrameIDX;
	    				}
	                }else if(parser.getName().equals("animation"))
	                {
	                	int nAttrIdx=0;
	                	KR_AnimationInfo ani = new KR_AnimationInfo();
	    				ani.m_nIDX =nAnimationIDX++;
	                	// Animation attribute order: animation index, frame index, duration,
	                	// rotate, alpha, x, y.
	                	ani.m_nAnimationIDX = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	ani.m_nFrameIDX = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	ani.m_nDuration = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	ani.m_nRotate = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	ani.m_nAlpha = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	ani.m_nX  = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	                	ani.m_nY = Integer.parseInt(parser.getAttributeValue(nAttrIdx++));
	    				vAniList.add(ani);
	    				if(nAnimationIndex != ani.m_nAnimationIDX)
	    				{
	    					m_nAnimationCount++;
	    					nAnimationIndex = ani.m_nAnimationIDX;
	    				}
	                }
	                break;
	            case XmlPullParser.TEXT:
	                break;
	            case XmlPullParser.END_TAG:
	                break;
	            }
	            // next() moves to the following event; text and end tags need no handling.
	            eventType = parser.next();
	        }

	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        // The stream is closed whether parsing finished or threw.
	        closeStream(fis);
	    }
		
	    // Bucketing happens after the stream is closed and uses whatever rows were collected
	    // before any exception.
	    if(m_nFrameCount>0)
		{
			m_vFrameList = new Vector[m_nFrameCount];
			for( int i=0 ; i<m_nFrameCount; i++)
			{
				m_vFrameList[i] = new Vector<KR_FrameInfo>();
			}
			KR_FrameInfo frm;
			Iterator<KR_FrameInfo> iter = vFrmList.iterator();
			while(iter.hasNext())
			{
				frm = iter.next();
				if(frm.m_nFrameIDX < m_nFrameCount)	m_vFrameList[frm.m_nFrameIDX].add(frm);
			}				
		}
		if(m_nAnimationCount>0)
	    {
			m_vAniList = new Vector[m_nAnimationCount];
			for( int i=0 ; i<m_nAnimationCount; i++)
			{
				m_vAniList[i] = new Vector<KR_AnimationInfo>();
			}
			KR_AnimationInfo ani;
			Iterator<KR_AnimationInfo> iter = vAniList.iterator();
			while(iter.hasNext())
			{
				ani = iter.next();
				if(ani.m_nAnimationIDX < m_nAnimationCount)	m_vAniList[ani.m_nAnimationIDX].add(ani);
			}				
		}
	}

	
	/**
	 * Looks up the frame index through the name list and builds a new KR_ImgFrame with one new
	 * Sprite per part row, so each call returns independent sprites; an unknown name gives null.
	 */
	public KR_ImgFrame GetFrame(String strFrameName, int x, int y)
	{
		int nFrameIDX = GetFrameNameToIndex(strFrameName);
		if(nFrameIDX>=0)
		{
			int nArrayIDX=0;
			KR_ImgFrame frame  = new KR_ImgFrame(m_vFrameList[nFrameIDX].size());
			Iterator<KR_FrameInfo> iter = m_vFrameList[nFrameIDX].iterator();
			while(iter.hasNext())
			{
				KR_FrameInfo info = iter.next();
				// m_nImageIDX must be a valid position in m_vImgList.
				KR_ImageInfo img = m_vImgList.get(info.m_nImageIDX);

				// Scale is in tenths, 10 meaning full size; hotspot 20 at scale 15 gives 20*15/10
				// = 30.
				int nScaleMoveX = (img.m_nHotSpotX * info.m_nScale)/10;
				int nScaleMoveY = (img.m_nHotSpotY * info.m_nScale)/10;
				
				// The scaled hotspot is subtracted so the hotspot lands on the target point;
				// x=100, row x=5, scaled hotspot 30 gives 100+5-30 = 75.
				int nX = x + info.m_nX - nScaleMoveX;
				int nY = y + info.m_nY - nScaleMoveY;
				
				// Integer division truncates; a 64-pixel texture at scale 15 gives 96, at scale 7
				// gives 44.
				int nWidth = (img.m_Texture.getWidth()*info.m_nScale)/10;
				int nHeight = (img.m_Texture.getHeight()*info.m_nScale)/10;
				
				Sprite spr = new Sprite(nX,nY, nWidth,nHeight);
				spr.setTexture(img.m_Texture);
				spr.setName(img.m_SpriteName);
				spr.rotate(info.m_nRotate);
				// Alpha is stored as a percentage; 50 becomes 0.5f.
				spr.setAlpha(info.m_nAlpha/100f);
				// m_bScreen is set by the packed-list reader when a sprite tag has more than five
				// attributes.
				if(img.m_bScreen)
				{
					spr.setBlendFunction(ActivityMainGame.BLEND_FUNCTION);
				}
				
				// The element keeps the computed position together with the raw rotate, alpha and
				// scale values.
				frame.AddElement(nArrayIDX++, spr, nX, nY, info.m_nRotate, info.m_nAlpha, info.m_nScale);
			}
			return frame;
		}else{
			return null;
		}
	}

	/**
	 * Same construction as the by-name overload but takes the frame index directly; only the upper
	 * bound is checked, and an index not below m_nFrameCount gives null.
	 */
	private KR_ImgFrame GetFrame(int nFrameIDX, int x, int y)
	{
		if(nFrameIDX<m_nFrameCount)
		{
			int nArrayIDX=0;
			KR_ImgFrame frame  = new KR_ImgFrame(m_vFrameList[nFrameIDX].size());
			Iterator<KR_FrameInfo> iter = m_vFrameList[nFrameIDX].iterator();
			while(iter.hasNext())
			{
				KR_FrameInfo info = iter.next();
				KR_ImageInfo img = m_vImgList.get(info.m_nImageIDX);

				int nScaleMoveX = (img.m_nHotSpotX * info.m_nScale)/10;
				int nScaleMoveY = (img.m_nHotSpotY * info.m_nScale)/10;
				
				int nX = x + info.m_nX - nScaleMoveX;
				int nY = y + info.m_nY - nScaleMoveY;
				
				int nWidth = (img.m_Texture.getWidth()*info.m_nScale)/10;
				int nHeight = (img.m_Texture.getHeight()*info.m_nScale)/10;
				Sprite spr = new Sprite(nX,nY, nWidth,nHeight);
				spr.setTexture(img.m_Texture);
				spr.setName(img.m_SpriteName);
				spr.rotate(info.m_nRotate);
				spr.setAlpha(info.m_nAlpha/100f);
				if(img.m_bScreen)
				{
					spr.setBlendFunction(ActivityMainGame.BLEND_FUNCTION);
				}

				frame.AddElement(nArrayIDX++, spr, nX, nY, info.m_nRotate, info.m_nAlpha, info.m_nScale);
			}
			return frame;
		}else{
			return null;
		}
	}
	


	/**
	 * Builds one frame per row of the animation's bucket, in file order, each placed at the given
	 * point plus the row's offset and stored with its duration; an index not below
	 * m_nAnimationCount gives null.
	 */
	public KR_ImgAnimation GetAnimation(int nAnimationIDX, int x, int y)
	{
		if(nAnimationIDX<m_nAnimationCount)
		{
			int nArrayIDX =0;
			KR_ImgAnimation ani  = new KR_ImgAnimation(m_vAniList[nAnimationIDX].size());
			Iterator<KR_AnimationInfo> iter = m_vAniList[nAnimationIDX].iterator();
			while(iter.hasNext())
			{
				KR_AnimationInfo info = iter.next();
				// The row's frame index must be below m_nFrameCount, since the element loop below
				// needs a non-null frame.
				KR_ImgFrame frame = GetFrame(info.m_nFrameIDX, x+info.m_nX, y+info.m_nY);				
				int nStep=0;
				//프레임의 모든 요소에 애니메이션의 회전/알파값을 적용한다.
				while(true)
				{
					// Walks elements from 0 and stops at the first null, relying on GetElement
					// returning null past the filled slots.
					KR_ImgFrame.KR_Element elemn = frame.GetElement(nStep++);					
					if(elemn == null)
					{
						break;
					}
					// The animation's rotation is applied after the frame's own rotation, and its
					// alpha is set after the frame's alpha.
					elemn.m_Sprite.rotate(info.m_nRotate);
					elemn.m_Sprite.setAlpha(info.m_nAlpha/100f);
				}
				ani.AddElement(nArrayIDX++, frame,info.m_nDuration);
			}
			
			return ani;
		}else{
			return null;
		}
	}
	
	/**
	 * The packed-list reader fills the file name, screen flag and texture; the layout reader adds
	 * the sprite name and hotspot.
	 */
	public class KR_ImageInfo
	{
		public int m_nIDX;
		public String m_FileName;
		public boolean m_bScreen;
		
		public Texture m_Texture;
		
		public String m_SpriteName;
		public int m_nHotSpotX;
		public int m_nHotSpotY;
	}
	

	/**
	 * One part of a frame: m_nFrameIDX picks the bucket, m_nIDX is the row's position in the file,
	 * and m_nImageIDX picks the image.
	 */
	class KR_FrameInfo
	{
		public int m_nIDX;
		public int m_nFrameIDX;
		public int m_nImageIDX;
		
		public int m_nX;
		public int m_nY;
		public int m_nRotate;
		public int m_nAlpha;
		public int m_nScale;
		
		public String m_strFrameName;
	}

	/**
	 * One animation step: m_nFrameIDX picks the frame to draw, m_nX and m_nY offset it, and
	 * m_nDuration is handed to KR_ImgAnimation.
	 */
	class KR_AnimationInfo
	{
		public int m_nIDX;
		public int m_nAnimationIDX;
		public int m_nFrameIDX;
		public int m_nDuration;
		public int m_nRotate;
		public int m_nAlpha;
		public int m_nX;
		public int m_nY;
	}
	
	
	/**
	 * Reads the packed sprite list. Every exception is printed and dropped, so a missing file
	 * leaves m_vImgList empty.
	 */
	private void ReadXMLPullParser_Pack_U_Like()
	{
		InputStream fis = null;
	    try{
			AssetManager assetManager = Rokon.getActivity().getResources().getAssets();
			fis = assetManager.open("imgres/"+ m_XMLFileName+".png.xml");			
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			
	        // xml 파일을 읽어올 스트림을 생성한다. 
	        parser.setInput(fis,"utf-8");
	        int nImgIDX=0;
	        
	        //EVENT_TYPE을 얻어온다.
	        int eventType = parser.getEventType();
	        
	        //문서의 끝에 이르기 전까지 루프를 돌린다.
	       while (eventType!=XmlPullParser.END_DOCUMENT) {               
	            switch (eventType) {
	            case XmlPullParser.START_DOCUMENT: 
	            	//하는일이 없다. 말 그대로 document의 start
	            	break;
	            case XmlPullParser.START_TAG:
	                if(parser.getName().equals("sprite"))
	                {
	                	
	                	KR_ImageInfo img = new KR_ImageInfo();
	                	img.m_nIDX =nImgIDX++;
	                	// Attribute 0 is the image file name, later loaded from the folder named
	                	// by m_XMLFileName.
	                	img.m_FileName = parser.getAttributeValue(0);
	                	//속성이 5개보다 많으면 스크린 블렌딩 이미지로 표시한다.
	                	if(5<parser.getAttributeCount())
	                	{
	                		// A sprite tag with six or more attributes is marked for the game's
	                		// screen blend function in GetFrame.
	                		img.m_bScreen = true;
	                	}
	    				m_vImgList.add(img);
	                }               
	                break;
	            case XmlPullParser.TEXT:
	                break;
	            case XmlPullParser.END_TAG:
	                break;
	            }
	            eventType = parser.next();
	        }

		    // Textures are built inside the try, so an exception while parsing skips the atlas
		    // entirely and leaves the records without textures.
		    if(m_vImgList.size()>0)
			{
				Iterator<KR_ImageInfo> iter = m_vImgList.iterator();
				KR_ImageInfo img;
				while(iter.hasNext())
				{
					img = iter.next();
					// Name "hero" and file "a.png" give the texture path "hero/a.png".
					img.m_Texture = new Texture(m_XMLFileName+"/"+img.m_FileName);
					if(img.m_Texture.getIsFile())	m_TextureAtlas.insert(img.m_Texture);
				}
				m_TextureAtlas.complete();
			}
	    } catch (Exception e) {
	        e.printStackTrace();
	    } finally {
	        closeStream(fis);
	    }
	}
	
	/**
	 * Tolerates a null stream, which happens when open failed, and prints any close error instead
	 * of throwing it.
	 */
	private void closeStream(InputStream fis)
	{
		try {
			if(fis != null)	fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public KR_ImageInfo getImageInfo(int nIDX)
	{
		// Returns null for an index at or past the end of the list.
		if(m_vImgList.size()==0 || m_vImgList.size()<=nIDX) return null;
		return m_vImgList.get(nIDX);
	}
	
	public void Release()
	{
	    if(m_TextureAtlas != null)
		{
			// The atlas is marked unloaded before its reference is dropped.
			m_TextureAtlas.setUnloaded();
			m_TextureAtlas = null;
		}
		if(m_vImgList != null)
		{
			Iterator<KR_ImageInfo> iter = m_vImgList.iterator();
			KR_ImageInfo img;
			while(iter.hasNext())
			{
				img = iter.next();
				img.m_Texture = null;
				img.m_FileName = null;
				img.m_SpriteName = null;
			}
			m_vImgList.clear();
			m_vImgList = null;
		}
		if(m_vFrameList != null)
		{
			for(int i=0; i<m_vFrameList.length; i++)
			{				
				Iterator<KR_FrameInfo> iter = m_vFrameList[i].iterator();
				KR_FrameInfo frame;
				while(iter.hasNext())
				{
					frame = iter.next();
					frame.m_strFrameName = null;
				}
				m_vFrameList[i].clear();
				m_vFrameList[i] = null;
			}
			m_vFrameList = null;
		}
		if(m_vAniList != null)
		{
			for(int i=0; i<m_vAniList.length; i++)
			{				
				m_vAniList[i].clear();
				m_vAniList[i] = null;
			}
			m_vAniList = null;
			
		}
		// Cleared without a null check and left null like the other lists, so Release must be
		// called at most once and nothing may be called after it.
		m_vFrameNameIndex.clear();
		m_vFrameNameIndex = null;
	}
}
