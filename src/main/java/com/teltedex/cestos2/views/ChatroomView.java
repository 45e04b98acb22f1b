/*
 * Shows recent chat lines as "sender: text", one per line, keeping at most five and hiding itself
 * when none remain. The message list is static, so every instance shares the same history; all
 * access to it is synchronized on that list. Rendering goes through post, so the text is set on
 * the view's UI thread whichever thread adds or expires messages.
 */
package com.teltedex.cestos2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.teltedex.cestos2.CestosManager;
import com.teltedex.cestos2.TextMessage;

import java.util.Iterator;
import java.util.LinkedList;

public class ChatroomView extends TextView
{
    
    private static final String newLine=System.getProperty("line.separator");
    private static final LinkedList <TextMessage> messages=new LinkedList <TextMessage> ();
    
    public ChatroomView(Context context)
    {
        super(context);
    }
    
    public ChatroomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public ChatroomView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
    public void addMessage(String sender, String message)
    {
        synchronized (messages)
        {
            // Both fields pass through cleanText before storing. After the add, the oldest entries
            // are dropped, so a sixth message evicts the first.
            messages.add(new TextMessage(
                    CestosManager.cleanText(sender),
                    CestosManager.cleanText(message)));
            while (messages.size() > 5) messages.removeFirst();
        }
        updated();
    }
    
    public void updated()
    {
        this.post(new Runnable() {
            
            public void run()
            {
                StringBuilder sb=new StringBuilder();
                synchronized (messages)
                {
                    int counter=0;
                    for (TextMessage message : messages)
                    {
                        counter++;
                        sb.append(message.username);
                        sb.append(": ");
                        sb.append(message.message);
                        // The separator goes only between lines, so the text has no trailing
                        // break.
                        if (counter < messages.size())
                            sb.append(newLine);
                    }
                }
                String result=sb.toString();
                setText(result);
                if (result.length() > 0)
                    setVisibility(View.VISIBLE);
                else
                    setVisibility(View.INVISIBLE);
                requestLayout();
                invalidate();
            }
        });
    }
    
    /**
     * Drops messages whose mtime is more than 12 seconds old, and re-renders only if at least one
     * was removed.
     */
    public void update()
    {
        long now=System.currentTimeMillis();
        boolean removed=false;
        synchronized (messages)
        {
            Iterator <TextMessage> i=messages.iterator();
            while (i.hasNext())
            {
                TextMessage m=i.next();
                if (now-m.mtime > 12000)
                {
                    i.remove();
                    removed=true;
                }
            }
        }
        if (removed)
            updated();
    }

}
