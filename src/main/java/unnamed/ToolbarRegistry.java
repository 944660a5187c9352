/*
 * A single shared registry of KeyLabel buttons, each holding a mode, a keyCode and a category.
 * initButtons fills the list with defaults and resetButtons fills it with unassigned entries.
 * findButton and findCommandId look up a valid button by its mode and keyCode, moveButton
 * reassigns a combination, and getButtonCode packs a button's mode and key into one int. Every
 * reader creates an empty list if none exists yet, so calling initButtons or resetButtons first is
 * what gives lookups anything to find.
 */
package unnamed;

import com.pellanex.xbrowser.BrowserUtils;

public class ToolbarRegistry {

	public static int defaultId=21;
	/**
	 * Created on the first getInstance call and returned on every later one.
	 */
	private static ToolbarRegistry instance=null;
	/**
	 * Null until initButtons, resetButtons or one of the lookups creates it; a lookup on a null
	 * list creates an empty one and reports nothing found.
	 */
	private ObjectList buttons;
	
	
	
	public static  ToolbarRegistry getInstance()
	{
		if (null==instance)
			instance=new ToolbarRegistry();
		return instance;
	}
	
	
	/**
	 * With no list yet, the call only creates an empty list and moves nothing. Otherwise a
	 * different valid button that already holds mode and keyCode is set to -1/-1 and relabelled
	 * before the source takes them, so this move does not leave the combination on two buttons. An
	 * out-of-range indexSource makes getButton return null and nothing changes.
	 */
	public void moveButton(int indexSource, int mode, int keyCode)
	{
		if (null==buttons)
		{
			buttons=new ObjectList();
		}else
		{
			KeyLabel sourceButton=getButton(indexSource);
			Object toolBar=null;
			if (null!=sourceButton)
			{
				//check for the valid destination
				KeyLabel destButton=findButton( mode,  keyCode);
				if (null!=destButton)
				{
					if (destButton!=sourceButton)
					{
						destButton.mode=-1;
						destButton.keyCode=-1;
						destButton.computeLabel();
					}
				}
				// move them
				sourceButton.mode=mode;
				sourceButton.keyCode=keyCode;
				sourceButton.computeLabel();
			}
		}
	}
	
	//finds  command id by mode, keyCode
	public int findCommandId(int mode, int keyCode)
	{
		int commandId=-1; 
		if (null!=buttons)
		{
			Object toolBar=null;
			for(int i=0;i<buttons.size();i++ )
			{
				KeyLabel button=(KeyLabel)buttons.get(i);
				if (null!=button)
					if (button.isValid())
						if (button.keyCode==keyCode)
							if (button.mode==mode)
							{
								commandId=button.category;
								break;
							}
			}
		}else
		{
			System.out.println("Current List is NULL! Initialize it!");
			buttons=new ObjectList();
		}
		return commandId;
	}
	
	
	//finds button by mode, keyCode
	public KeyLabel findButton(int mode, int keyCode)
	{
		KeyLabel button=null; 
		if (null!=buttons)
		{
			Object toolBar=null;
			for(int i=0;i<buttons.size();i++ )
			{
				KeyLabel current=(KeyLabel)buttons.get(i);
				if (null!=current)
					if (current.isValid())
						if (current.keyCode==keyCode)
							if (current.mode==mode)
								return current;
			}
		}else
		{
			System.out.println("Current List is NULL! Initialize it!");
			buttons=new ObjectList();
		}
		return button;
	}
	
	
	public KeyLabel getButton(int id)
	{
		return getButtonAt(id);
	}
	
	/**
	 * An index outside 0..size()-1 gives null rather than an exception.
	 */
	public KeyLabel getButtonAt(int i)
	{
		KeyLabel button=null;
		if (null!=buttons)
		{
			if (i>=0 && i<buttons.size())
				button=(KeyLabel)buttons.get(i);
		}
		else {
			System.out.println("Current List is NULL! Initialize it!");
			buttons=new ObjectList();
		}
		return button;
	}
	
	/**
	 * Returns -1 for a missing or invalid button. A positive mode goes into the high 16 bits over
	 * the key in the low 16: mode 35 with keyCode 50 gives 0x230000 | 0x32 = 0x230032. Key 35 is
	 * written as 0x23 and 42 as 0x2a, the same values, while BrowserUtils.menuKey is replaced by
	 * 0x43.
	 */
	public int getButtonCode(int i)
	{
		KeyLabel button=getButton(i);
		int keyCode=-1;
		
		
		if (null!=button)
		{
			if (button.isValid())
			{
				
				if (button.mode>0)
					{// mode in the high 16 bits, key in the low 16 bits
				
				if (35==button.keyCode)
				{
					keyCode=((button.mode<<16)&~0xffff) | 0x23;
					
				}
				else
					if (42==button.keyCode)
				{
					keyCode=((button.mode<<16)&~0xffff) | 0x2a;
					}
				else 
					if (BrowserUtils.menuKey==button.keyCode)
					{
						keyCode=((button.mode<<16)&~0xffff) | 0x43;
					}
				else
						keyCode=((button.mode<<16)&~0xffff) | (button.keyCode&0xffff);

				}
				else
				{
					// With mode 0 or below, only the key is returned: 35 and 42 unchanged, menuKey
					// as 67, and any other key masked to its low 16 bits, so 53 stays 53.
					if (35==button.keyCode)
					{
						keyCode=35;
						
					}
					else
						if (42==button.keyCode)
					{
						keyCode=42;
						}
					else 
						if (BrowserUtils.menuKey==button.keyCode)
						{
							keyCode=67;
						}
					else	
					{
						keyCode=button.keyCode&0xffff;
					}
				}
			}
		}
		
		return keyCode;
	}
	
	
	/**
	 * 0 both for an empty list and for a list that had to be created here.
	 */
	public int getButtonCount()
	{
		int count=0;
		if (null!=buttons)
			count=buttons.size();
		else 
			{
			System.out.println("Current List is NULL! Initialize it!");
			buttons=new ObjectList();
		}
		return count;
	}
	

	
	/**
	 * Replaces any existing list with a new one holding the default assignments. Entries are added
	 * in order of their first argument, 0 to 37, so each button's list index equals that number,
	 * which is the index getButton and moveButton take. The second and third arguments are either
	 * -1 or key values such as 35, 42, 48 to 57 and BrowserUtils.menuKey.
	 */
	public void initButtons()
	{
		int i;
		Object toolBar=null;
		if (null==buttons)
		{
			System.out.println("Current List is NULL! Initialize it!");
			buttons=new ObjectList();
		}
		else 
		{
			KeyLabel button;
			for(i=0; i<buttons.size();i++)
			{ 
				button=(KeyLabel)buttons.get(i);
				button=null;
			}
			// create the new List
			buttons= new ObjectList();
		}
		
		//	fill the list according to the codes
        KeyLabel keyLabel;
        keyLabel= new KeyLabel(0,-1,50," Вверх");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(1,-1,56," Вниз");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(2,-1,52," Вверх/ влево");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(3,-1,54," Вниз/ вправо");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(4,-1,53," Ok/ Открыть");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(5,35,BrowserUtils.menuKey," Выход");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(6,35,35," Помощь");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(7,-1,-1," Отпр. СМС");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(8,35,48," Адрес...");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(9,-1,-1," Буфер обмена");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(10,-1,-1," Копировать");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(11,-1,48," Дом. стр.");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(12,35,53," Поиск");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(13,35,54," Сервис");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(14,35,50," Закладки");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(15,35,56," История");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(16,35,55," Загрузчик");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(17,35,57," Настройки");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(18,35,49," Новое окно");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(19,-1,51," Перекл. окно");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(20,35,51," Откр. окно");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(21,-1,-1," Закр. окно");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(22,-1,49," Быстр. Меню");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(23,-1,-1," Откр.в ф.окне");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(24,-1,-1," Откр. ссылку");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(25,-1,-1," Загрузить");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(26,-1,-1," Сохр. изобр.");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(27,35,52," Доб. закладку");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(28,-1,-1," Отпр. Ссылку");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(29,-1,-1," В нач. стр.");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(30,-1,-1," В конец стр.");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(31,-1,57," Вперед");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(32,-1,55," Назад");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(33,-1,42," Обновить");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(34,-1,-1," Перезагр. изобр");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(35,-1,-1," Свойства стр.");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(36,-1,BrowserUtils.menuKey," Удалить");
        buttons.add(keyLabel);
        keyLabel= new KeyLabel(37,35,42," Суточн. часы");
        buttons.add(keyLabel);
	}

	
	
	/**
	 * Builds the same 38 entries, 0 to 37, in the same order and with the same labels as
	 * initButtons, but with -1 in the second and third arguments of every entry. After this call,
	 * findButton and findCommandId match only once moveButton has given a button a mode and
	 * keyCode.
	 */
	public void resetButtons()
	{
		int i;
		Object toolBar=null;
		if (null==buttons)
		{
			System.out.println("Current List is NULL! Initialize it!");
			buttons=new ObjectList();
		}
		else 
		{
			KeyLabel button;
			for(i=0; i<buttons.size();i++)
			{ 
				button=(KeyLabel)buttons.get(i);
				button=null;
			}
			buttons.clear();
			buttons=null;
			// create the new List
			buttons= new ObjectList();
		}
		
		
		//	fill the list with unassigned buttons
		KeyLabel keyLabel;
		 keyLabel=new KeyLabel(0,-1,-1," Вверх");
	       
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(1,-1,-1," Вниз");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(2,-1,-1," Вверх/ влево");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(3,-1,-1," Вниз/ вправо");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(4,-1,-1," Ok/ Открыть");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(5,-1,-1," Выход");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(6,-1,-1," Помощь");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(7,-1,-1," Отпр. СМС");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(8,-1,-1," Адрес...");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(9,-1,-1," Буфер обмена");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(10,-1,-1," Копировать");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(11,-1,-1," Дом. стр.");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(12,-1,-1," Поиск");
	     
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(13,-1,-1," Сервис");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(14,-1,-1," Закладки");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(15,-1,-1," История");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(16,-1,-1," Загрузчик");
	       
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(17,-1,-1," Настройки");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(18,-1,-1," Новое окно");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(19,-1,-1," Перекл. окно");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(20,-1,-1," Откр. окно");
	       
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(21,-1,-1," Закр. окно");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(22,-1,-1," Быстр. Меню");
	     
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(23,-1,-1," Откр.в ф.окне");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(24,-1,-1," Откр. ссылку");
	     
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(25,-1,-1," Загрузить");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(26,-1,-1," Сохр. изобр.");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(27,-1,-1," Доб. закладку");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(28,-1,-1," Отпр. Ссылку");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(29,-1,-1," В нач. стр.");
	       
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(30,-1,-1," В конец стр.");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(31,-1,-1," Вперед");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(32,-1,-1," Назад");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(33,-1,-1," Обновить");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(34,-1,-1," Перезагр. изобр");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(35,-1,-1," Свойства стр.");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(36,-1,-1," Удалить");
	        
	        buttons.add(keyLabel);
	        
	        keyLabel=new KeyLabel(37,-1,-1," Суточн. часы");
	        buttons.add(keyLabel);
	
	}


}
